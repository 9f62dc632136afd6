/*
 * Click handler that posts the message "tickets" through AppHelper on every click, whichever view
 * was clicked.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class TicketsClickListener implements
        android.view.View.OnClickListener {
    TicketsClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.postMessage("tickets");
    }

    final Navigator host;
}
