/*
 * Click handler that, instead of posting a message, passes a new PushSubscriptionsScreen built
 * with null to AppHelper.pushPageWithKey, with the key "push" and 12.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.main.PushSubscriptionsScreen;
import de.talnolor.ui.AppHelper;

class PushClickListener implements
        android.view.View.OnClickListener {
    PushClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.pushPageWithKey(new PushSubscriptionsScreen(null),
                                  null, "push", 12);
    }

    final Navigator host;
}
