/*
 * Reloads the owning WebPageView's content when the refresh button in its title bar is tapped.
 */
package de.talnolor.ui;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final WebPageView owner;

    RefreshClickListener(WebPageView panel) {
        this.owner = panel;
    }

    public void onClick(View v) {
        owner.loadContent();
    }
}
