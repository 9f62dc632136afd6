// Stand-in for the registration calls of the obfuscated C2DM push messaging client
// (com.google.android.c2dm.b), written for this app. Ids are made locally; nothing is sent.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration with the push service. The registration id and the user id are kept in the app's
 * SharedPreferences; both are "" until the first registration.
 */
public class b {

    private static final String PREFS = "com.google.android.c2dm";

    /**
     * Registers for push messages from sender. The registration id (a new one on the first call,
     * the kept one after that) is stored and handed to the app's receiver as a REGISTRATION intent
     * with the extra "registration_id", sent to the app's own package.
     */
    public static void a(Context context, String sender) {
        String id = a(context);
        if (id.equals("")) {
            id = "local-" + UUID.randomUUID();
        }
        store(context, id);
        Intent intent = new Intent(a_2.REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", id);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // Not deliverable now (e.g. the app is in the background); the id is kept all the same.
        }
    }

    /** The registration id, or "" when not registered. */
    public static String a(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    /**
     * The user id the push server knows this install by, or "" before the first registration. It
     * is made with the first registration and kept after that.
     */
    public static String d(Context context) {
        return prefs(context).getString("user_id", "");
    }

    // Keeps the registration id, and makes the user id on the first registration.
    static void store(Context context, String registrationId) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor e = p.edit();
        e.putString("registration_id", registrationId);
        if (p.getString("user_id", "").equals("")) {
            e.putString("user_id", UUID.randomUUID().toString());
        }
        e.commit();
    }

    // Called by a_2 when the app is unregistered; the user id stays.
    static void clear(Context context) {
        prefs(context).edit().remove("registration_id").commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
