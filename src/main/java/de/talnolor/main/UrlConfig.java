/*
 * Keeps a table of service host, path and flag values and fills placeholders in URLs from it. init
 * must run once with a ContextHolder before getInstance returns anything but null. The constructor
 * calls loadConfig, which builds the table once from the record store and the configuration.
 * resolvePlaceholders then rewrites URLs from that table.
 */
package de.talnolor.main;

import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds host and path per service key. A pair stored in the "ONLINECONFIG" record store takes
 * precedence over the matching BASE_* entry in Talnolor.config.
 */
public class UrlConfig {
    private static UrlConfig instance = null;
    private Hashtable urls = null;

    private UrlConfig(ContextHolder ut) {
        loadConfig(ut);
    }

    public static synchronized UrlConfig getInstance() {
        return instance;
    }

    public static void init(ContextHolder ut) {
        if (instance == null) {
            instance = new UrlConfig(ut);
        }
    }

    /**
     * Splits at the first slash and keeps the slash on the path: "ab/cd/e" gives host "ab" and
     * path "/cd/e". A value without a slash throws, and since loadConfig does not catch it, init
     * fails.
     */
    private void putHostAndPath(Hashtable urls, String key, String value) {
        int pos = value.indexOf('/');
        if (pos == -1) {
            throw new RuntimeException("No Slash in " + key + ":" + value);
        }
        String host = value.substring(0, pos);
        String path = value.substring(pos, value.length());
        urls.put(key + "-HOST", host);
        urls.put(key + "-PATH", path);
    }

    private void loadConfig(ContextHolder ut) {
        Hashtable urls = new Hashtable();
        RecordStoreCache rs = RecordStoreCache.open(ut, "ONLINECONFIG");
        String value;
        // The record store is checked by the HOST key only; the matching PATH is then read without
        // a check of its own.
        if (rs.contains("QUERY-HOST")) {
            urls.put("QUERY-HOST", rs.getString("QUERY-HOST"));
            urls.put("QUERY-PATH", rs.getString("QUERY-PATH"));
        }
        else {
            value = (String)Talnolor.config.get("BASE_QUERY");
            if (value != null) {
                putHostAndPath(urls, "QUERY", value);
            }
        }

        if (rs.contains("QUERYP2W-HOST")) {
            urls.put("QUERYP2W-HOST", rs.getString("QUERYP2W-HOST"));
            urls.put("QUERYP2W-PATH", rs.getString("QUERYP2W-PATH"));
        }
        else {
            value = (String)Talnolor.config.get("BASE_QUERYP2W");
            if (value != null) {
                putHostAndPath(urls, "QUERYP2W", value);
            }
        }

        if (rs.contains("DEEPLINKMOBIL-HOST")) {
            urls.put("DEEPLINKMOBIL-HOST", rs.getString("DEEPLINKMOBIL-HOST"));
            urls.put("DEEPLINKMOBIL-PATH", rs.getString("DEEPLINKMOBIL-PATH"));
        }
        else {
            value = (String)Talnolor.config.get("BASE_DEEPLINKMOBIL");
            if (value != null) {
                putHostAndPath(urls, "DEEPLINKMOBIL", value);
            }
        }
        // WALLET is a single value, not a host and path pair, so it is copied as it stands.
        if (rs.contains("WALLET")) {
            urls.put("WALLET", rs.getString("WALLET"));
        }
        else {
            value = (String)Talnolor.config.get("BASE_WALLET_ENABLE");
            if (value != null) {
                urls.put("WALLET", value);
            }
        }
        this.urls = urls;
    }

    // replaces <KEY> placeholders with the configured values without doubling slashes
    public synchronized String resolvePlaceholders(String url) {
        // Each key's placeholder is found once with indexOf, so only its first occurrence is
        // replaced; keys come in Hashtable order.
        Enumeration keys = urls.keys();
        String value, placeholder;
        String key;
        int pos;

        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = (String)urls.get(key);
            placeholder = '<'+key+'>';
            pos = url.indexOf(placeholder);
            if (pos >= 0) {
                if (value.length() > 0 && value.charAt(0) == '/' && (pos > 0) && url.charAt(pos-1) == '/') {
                    value = value.substring(1);
                }
                if (value.length() > 0 && value.charAt(value.length() - 1) == '/'
                        && (pos + placeholder.length() < url.length()) && url.charAt(pos + placeholder.length()) == '/') {
                    value = value.substring(0, value.length() - 1  );
                }
                url = url.substring(0, pos) + value + url.substring(pos + placeholder.length());
            }
        }
        return url;
    }

}
