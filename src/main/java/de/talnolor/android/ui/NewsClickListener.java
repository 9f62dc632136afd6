/*
 * Click handler that posts the message "news" through AppHelper on every click, whichever view was
 * clicked.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class NewsClickListener implements
        android.view.View.OnClickListener {
    NewsClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.postMessage("news");
    }

    final Navigator host;
}
