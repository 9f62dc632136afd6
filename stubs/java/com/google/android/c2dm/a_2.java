// Stand-in for the base receiver of the obfuscated C2DM push messaging client
// (com.google.android.c2dm.a_2), written for this app. No messaging service is behind it.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's push receiver. It is a Service, so the subclass can use itself as a Context.
 * Each intent is handled on the service's worker thread: a REGISTRATION intent goes to the
 * registration callbacks, a RECEIVE intent to the message callback.
 */
public abstract class a_2 extends IntentService {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public a_2() {
        super("c2dm");
    }

    /** A push message arrived; its data are the intent's extras. */
    protected abstract void a(Context context, Intent intent);

    /** Registration failed with the given error id. */
    protected abstract void a(Context context, String errorId);

    /** Registered with the given registration id. */
    protected abstract void b(Context context, String registrationId);

    /** Unregistered. */
    protected abstract void a(Context context);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (error != null) {
                a(this, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                b.clear(this);
                a(this);
            } else if (id != null) {
                b.store(this, id);
                b(this, id);
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            a(this, intent);
        }
    }
}
