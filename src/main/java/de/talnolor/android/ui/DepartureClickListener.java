/*
 * Click handler that posts the message "departure" through AppHelper on every click, whichever
 * view was clicked.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class DepartureClickListener implements
        android.view.View.OnClickListener {
    DepartureClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.postMessage("departure");
    }

    final Navigator host;
}
