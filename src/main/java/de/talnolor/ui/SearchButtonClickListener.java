/*
 * Search button handler that makes the finder's suggestion adapter load its results immediately.
 */
package de.talnolor.ui;

import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
    final LocationFinderView owner;

    SearchButtonClickListener(LocationFinderView view) {
        owner = view;
    }

    @Override
    public void onClick(View view) {
        owner.resultAdapter.forceLoad();
    }
}
