// Stand-in for the obfuscated analytics tracker com.google.android.a.a.i, written for this app.
// It keeps nothing and sends nothing.
package com.google.android.a.a;

import android.content.Context;

/**
 * Page-view tracker, one instance per process. Every call does nothing.
 */
public class i {

    private static i instance;

    private i() {
    }

    /** The tracker instance. */
    public static synchronized i a() {
        if (instance == null) {
            instance = new i();
        }
        return instance;
    }

    /** Starts a session for the given account id. */
    public void a(String accountId, Context context) {
    }

    /** Sets the tracker's on/off option (the app passes true right after starting). */
    public void a(boolean flag) {
    }

    /** Records a page view for the given path. */
    public void a(String path) {
    }

    /** Sends the recorded hits. */
    public void b() {
    }

    /** Ends the session. */
    public void d() {
    }
}
