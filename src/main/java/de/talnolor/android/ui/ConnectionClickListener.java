/*
 * Click handler that posts the message "connection" through AppHelper on every click, whichever
 * view was clicked.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class ConnectionClickListener implements
        android.view.View.OnClickListener {
    ConnectionClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.postMessage("connection");
    }

    final Navigator host;
}
