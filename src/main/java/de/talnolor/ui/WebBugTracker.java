/*
 * Reports app usage events through an analytics tracker, or by fetching a configured URL on a
 * background thread. Everything is gated by Talnolor.config, which is loaded on first use.
 * ENABLE_WEBBUG must be present and not 0, and WEBBUG_USE_GA set to 1 selects the tracker.
 * startTracking and stopTracking keep a count, and the tracker is released when it drops back to
 * zero. sendWebBugFor maps an event key to a configured path and sends it, and run performs the
 * request.
 */
package de.talnolor.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Talnolor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebBugTracker implements Runnable {

    /**
     * Stays null unless WEBBUG_USE_GA is 1. Created by the first tracked start and cleared by the
     * last stop.
     */
    private static com.google.android.a.a.i tracker;
    /**
     * Number of startTracking calls made while reporting was enabled and not yet matched by
     * stopTracking.
     */
    private static int refCount = 0;
    private String url;

    private WebBugTracker(String url2) {
        this.url = url2;
    }

    public static synchronized void startTracking(Context act) {
        if (Talnolor.config == null) {
            Talnolor.config = Localizer.loadTexts(new ContextHolder(act), "config");
        }

        // A missing or 0 ENABLE_WEBBUG leaves the count untouched, so a later stopTracking at zero
        // does nothing.
        if (Talnolor.config.containsKey("ENABLE_WEBBUG") &&
                !(Talnolor.config.get("ENABLE_WEBBUG")).equals("0")) {
            boolean doGA = false;
            if (Talnolor.config.containsKey("WEBBUG_USE_GA") &&
                    (Talnolor.config.get("WEBBUG_USE_GA")).equals("1")) {
                doGA = true;
            }
            if (doGA) {
                if (tracker == null) {
                    tracker = com.google.android.a.a.i.a();
                }
                tracker.a((String) Talnolor.config.get("WEBBUG_GA_USER"), act);
                tracker.a(true);
            }
            refCount++;
        }
    }

    /**
     * Calls beyond the count are ignored, and the tracker is stopped and dropped only when the
     * last start is matched.
     */
    public static synchronized void stopTracking() {
        if (refCount > 0) {
            refCount--;
            if (tracker != null && refCount < 1) {
                tracker.b();
                tracker.d();
                tracker = null;
            }
        }
    }

    public static void sendWebBug(int key) {
        sendWebBugFor(TalnolorActivity.activity, key);
    }

    /**
     * With WEBBUG_USE_GA set, events are dropped unless startTracking has created the tracker.
     */
    public static void sendWebBugFor(Context act, int key) {
        if (Talnolor.config == null) {
            Talnolor.config = Localizer.loadTexts(new ContextHolder(act), "config");
        }

        if (Talnolor.config.containsKey("ENABLE_WEBBUG") &&
                !(Talnolor.config.get("ENABLE_WEBBUG")).equals("0")) {
            boolean doGA = false;
            if (Talnolor.config.containsKey("WEBBUG_USE_GA") &&
                    (Talnolor.config.get("WEBBUG_USE_GA")).equals("1")) {
                doGA = true;
            }
            try {
                boolean sendBug = true;
                String host = (String) Talnolor.config.get("URL_WEBBUG_HOST");
                String sub;
                // Keys 0 to 12 each select one URL_WEBBUG_ entry, and any other key returns
                // without sending. An empty path turns that event off. A missing entry makes
                // equals throw, and the catch below swallows it.
                switch (key) {
                    case 0:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_INSTALL");
                        break;
                    case 1:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_CONNECTION");
                        break;
                    case 2:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_STATION_TABLE");
                        break;
                    case 3:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_REALTIME");
                        break;
                    case 4:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_TRAFFIC");
                        break;
                    case 5:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_SAVE_FAVORITE");
                        break;
                    case 6:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_OPEN_FAVORITE");
                        break;
                    case 7:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_LOCATING");
                        break;
                    case 8:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_ALERT");
                        break;
                    case 9:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_LIVEMAP");
                        break;
                    case 10:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_MATCHME");
                        break;
                    case 11:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_ONEFIELD");
                        break;
                    case 12:
                        sub = (String) Talnolor.config.get("URL_WEBBUG_RENTALS");
                        break;
                    default:
                        return;
                }
                if (sub.equals("")) {
                    sendBug = false;
                }
                if (sendBug) {
                    if (doGA) {
                        if (tracker != null) {
                            tracker.a(sub);
                            tracker.b();
                        }
                    } else {
                        // Example: host h/ with path x/<WBVERSION> and version 2.1 becomes
                        // h/x/2-1. It is fetched on a new thread, so the caller does not wait on
                        // the network.
                        String url = appendVersion(act, host + sub);
                        new Thread(new WebBugTracker(url)).start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces each <WBVERSION> marker with the app's version name, dots turned into dashes. If
     * the package lookup fails, the marker becomes empty.
     */
    public static String appendVersion(Context act, String urlIn) {
        if (urlIn.contains("<WBVERSION>")) {
            String versionName = "";
            try {
                PackageManager pm = act.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
                versionName = pi.versionName;
                versionName = versionName.replace('.', '-');
            } catch (PackageManager.NameNotFoundException e) {
            }
            return urlIn.replace("<WBVERSION>", versionName);
        }
        return urlIn;
    }

    public void run() {
        InputStream stream = null;
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            // Ten second connect and read timeouts bound how long the background thread runs, and
            // every error is ignored.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            stream = conn.getInputStream();
            // The response body is read to its end and thrown away.
            byte[] data = new byte[1024];
            //noinspection StatementWithEmptyBody
            while (stream.read(data) != -1) {
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
