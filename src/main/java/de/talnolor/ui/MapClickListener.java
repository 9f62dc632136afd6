/*
 * Map button handler. It creates an empty Location2 and passes it to the finder with mode 2, which
 * loads the live map.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.main.Location2;

class MapClickListener implements View.OnClickListener {
    final LocationFinderView owner;

    MapClickListener(LocationFinderView view) {
        owner = view;
    }

    @Override
    public void onClick(View view) {
        Location2 loc = new Location2();

        if (loc != null) {
            owner.onLocationSelected(loc, 2);
        }
    }
}
