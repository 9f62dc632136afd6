/*
 * Talks to a push subscription server over HTTP. Each public method loads the configuration,
 * builds a URL from a server key and an action key, appends the request after "?", fetches it with
 * HttpLoader and parses the body as JSON. subscribe, unsubscribe and getSubscriptionDetails first
 * check AppHelper.isPushEnabled and b.a(context) and report failure through PushException.
 * registerToken skips both checks and returns false on failure instead of throwing. The methods
 * keep no state of their own; they read the static Talnolor.config.
 */
package de.talnolor.android;

import android.content.Context;

import com.google.android.c2dm.b;

import de.talnolor.main.Talnolor;
import de.talnolor.main.NetworkException;
import de.talnolor.main.PushException;
import de.talnolor.main.StringUtils;
import de.talnolor.main.UrlBuilder;
import de.talnolor.main.ValueListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.HttpLoader;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call builds the URL from configuration keys with the request after "?" and expects a JSON
 * answer. Errors are thrown as PushException codes: -4 push disabled, -3 empty b.a(context),
 * -1 network failure, -2 unusable or non-OK answer.
 */
public class PushSubscriptions {

    /**
     * params is appended exactly as given, so the caller builds the whole query. An answer whose
     * resultCode is "OK" returns its subscriptionId; e.g. {"resultCode":"OK","subscriptionId":17}
     * returns 17. Any other resultCode throws -2 with the parsed answer attached.
     */
    public static int subscribe(Context context, ValueListener progressListener, String params) throws PushException {

        int ret = -1;

        // first check if push messaging is available

        if (!AppHelper.isPushEnabled()) {
            throw new PushException(-4);

        } else if (b.a(context).equals("")) {
            // not registered yet: start the registration

            b.a(context, (String) Talnolor.config.get("PUSH_MAIL"));
            // The two-argument b.a call with the PUSH_MAIL config value runs before this throw, so
            // -3 is raised in the same call that made it.
            throw new PushException(-3);
        }


        // Loaded before the URL keys are read from Talnolor.config.
        Talnolor.loadConfig(new ContextHolder(context));

        JSONObject response = null;

        String urlStr = new UrlBuilder((String) Talnolor.config.get("URL_PUSH_SERVER"), (String) Talnolor.config.get("URL_PUSH_SAVE")).buildUrl();
        urlStr += "?" + params;

        try {
            // Only subscribe checks connectivity before fetching. Being offline raises -1, the
            // same code a NetworkException gives.
            if (AppHelper.isOnline(context)) {
                byte[] data = HttpLoader.fetch(urlStr, progressListener, new Hashtable());
                response = new JSONObject(StringUtils.decodeUtf8(data));
            } else {
                throw new PushException(-1);
            }
        } catch (NetworkException e) {
            throw new PushException(-1);
        } catch (JSONException e1) {
            // When parsing fails, response is still null, so this -2 carries no answer object.
            throw new PushException(-2, response);
        }

        // A missing resultCode or subscriptionId key throws JSONException, which is also mapped to
        // -2 with the parsed answer.
        try {
            if (response.getString("resultCode").equals("OK")) {
                ret = response.getInt("subscriptionId");
            } else {
                throw new PushException(-2, response);
            }
        } catch (JSONException e) {
            throw new PushException(-2, response);
        }

        return ret;
    }


    /**
     * The request is a JSON object holding subscriptionId and, under userId, the value of
     * b.d(context). It is serialized with toString and appended after "?". The subscriptionId from
     * an "OK" answer is returned.
     */
    public static int unsubscribe(Context context, ValueListener progressListener, int id) throws PushException {

        int ret = -1;

        // first check if push messaging is available

        if (!AppHelper.isPushEnabled()) {
            throw new PushException(-4);

        } else if (b.a(context).equals("")) {
            throw new PushException(-3);
        }

        Talnolor.loadConfig(new ContextHolder(context));

        JSONObject response = null;
        JSONObject request = new JSONObject();
        try {
            request.put("subscriptionId", id);
            request.put("userId", b.d(context));
        } catch (JSONException e1) {
            throw new PushException(-2);
        }

        String urlStr = new UrlBuilder((String) Talnolor.config.get("URL_PUSH_SERVER"), (String) Talnolor.config.get("URL_PUSH_DELETE")).buildUrl();
        urlStr += "?" + request.toString();

        try {
            byte[] data = HttpLoader.fetch(urlStr, progressListener, new Hashtable());
            response = new JSONObject(StringUtils.decodeUtf8(data));
        } catch (NetworkException e) {
            throw new PushException(-1);
        } catch (JSONException e1) {
            throw new PushException(-2, response);
        }

        try {
            if (response.getString("resultCode").equals("OK")) {
                ret = response.getInt("subscriptionId");
            } else {
                throw new PushException(-2, response);
            }
        } catch (JSONException e) {
            throw new PushException(-2, response);
        }

        return ret;
    }


    /**
     * An empty id leaves subscriptionId out of the request, so only userId is sent. A non-empty id
     * is sent as a string. On an "OK" resultCode the whole parsed answer is returned.
     */
    public static JSONObject getSubscriptionDetails(Context context, ValueListener progressListener, String id) throws PushException {

        if (!AppHelper.isPushEnabled()) {
            throw new PushException(-4);

        } else if (b.a(context).equals("")) {
            throw new PushException(-3);
        }

        Talnolor.loadConfig(new ContextHolder(context));

        JSONObject ret = null;
        JSONObject request = new JSONObject();
        try {
            if (id.length() != 0) {
                request.put("subscriptionId", id);
            }
            request.put("userId", b.d(context));
        } catch (JSONException e1) {
            e1.printStackTrace();
            throw new PushException(-2);
        }

        String urlStr = new UrlBuilder((String) Talnolor.config.get("URL_PUSH_SERVER"), (String) Talnolor.config.get("URL_PUSH_DETAIL")).buildUrl();
        urlStr += "?" + request.toString();

        try {
            byte[] data = HttpLoader.fetch(urlStr, progressListener, new Hashtable());
            ret = new JSONObject(StringUtils.decodeUtf8(data));

            // Only a resultCode of "ERROR" attaches the answer to the -2 exception; other non-OK
            // codes throw a bare -2. Network failures here also give -2, not the -1 the other
            // methods use.
            if (!ret.getString("resultCode").equals("OK")) {
                if (ret.getString("resultCode").equals("ERROR")) {
                    throw new PushException(-2, ret);
                } else {
                    throw new PushException(-2);
                }
            }
        } catch (NetworkException e) {
            throw new PushException(-2);
        } catch (JSONException e1) {
            throw new PushException(-2);
        }

        return ret;
    }

    /**
     * The request carries userId plus a notifications object shaped
     * {"channels":{"PUSH_ANDROID":{"registrationId":token,"packageName":package}}}. Every failure,
     * including a JSON build error, returns false.
     */
    public static boolean registerToken(Context context, ValueListener progressListener, String newToken) {

        boolean ret = false;

        Talnolor.loadConfig(new ContextHolder(context));

        JSONObject pushPlatforms = new JSONObject();

        String urlStr = null;
        try {
            JSONObject token = new JSONObject();
            token.put("registrationId", newToken);
            token.put("packageName", context.getPackageName());

            pushPlatforms.put("PUSH_ANDROID", token);

            JSONObject pushChannels = new JSONObject();
            pushChannels.put("channels", pushPlatforms);

            JSONObject request = new JSONObject();
            request.put("userId", b.d(context));
            request.put("notifications", pushChannels);

            urlStr = new UrlBuilder((String) Talnolor.config.get("URL_PUSH_SERVER"), (String) Talnolor.config.get("URL_PUSH_TOKEN")).buildUrl();
            urlStr += "?" + request.toString();
        } catch (JSONException e1) {
            return ret;
        }

        try {
            byte[] data = HttpLoader.fetch(urlStr, progressListener, new Hashtable());
            // any valid JSON answer counts as success
            new JSONObject(StringUtils.decodeUtf8(data));
            ret = true;

        } catch (NetworkException e) {
            ret = false;

        } catch (JSONException e1) {
            ret = false;

        }

        return ret;
    }
}
