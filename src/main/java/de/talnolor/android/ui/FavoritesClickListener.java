/*
 * Click handler that posts the message "favorites" through AppHelper on every click, whichever
 * view was clicked.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class FavoritesClickListener implements
        android.view.View.OnClickListener {
    FavoritesClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        AppHelper.postMessage("favorites");
    }

    final Navigator host;
}
