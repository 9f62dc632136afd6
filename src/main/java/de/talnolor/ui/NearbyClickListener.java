/*
 * Nearby button handler. It builds a type 98 location carrying the finder's search text and lets
 * AppHelper resolve it. When a location comes back, its list opens through mode 0, and a null
 * result opens nothing.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.main.Location2;

class NearbyClickListener implements View.OnClickListener {
    final LocationFinderView owner;

    NearbyClickListener(LocationFinderView view) {
        owner = view;
    }

    @Override
    public void onClick(View view) {
        Location2 poiLoc = new Location2();

        poiLoc.setType(98);
        poiLoc.setExtra(owner.searchText);

        poiLoc = AppHelper.resolveLocationDefault(poiLoc, owner, owner, 0);
        if (poiLoc != null) {
            owner.onLocationSelected(poiLoc, 0);
        }
    }
}
