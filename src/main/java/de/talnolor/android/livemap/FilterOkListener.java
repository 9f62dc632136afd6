/*
 * Applies the line filter dialog's choices when OK is pressed. The first three entries set the
 * station, route-net and without-RT flags, the remaining entries are packed into a line bitmask,
 * and then the owner page is shown again with the dialog passed along.
 */
package de.talnolor.android.livemap;

import android.content.DialogInterface;

import de.talnolor.ui.AppHelper;

/**
 * Listener für den Dialog.
 */
class FilterOkListener implements DialogInterface.OnClickListener {
    final LineLiveFilterDialog filter;

    FilterOkListener(LineLiveFilterDialog filter) {
        this.filter = filter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long mask = 0;
        long cur = 1;
        LiveMapManager.getInstance().setShowStations(filter.checked[0]);
        LiveMapManager.getInstance().setShowLines(filter.checked[1]);
        LiveMapManager.getInstance().setWithoutRt(filter.checked[2]);
        // Line entry k (index fixedOptionCount+k) sets bit k; e.g. with checked[3] and checked[5]
        // ticked, mask = 1 + 4 = 5.
        for (int i = filter.fixedOptionCount; i < filter.checked.length; i++) {
            if (filter.checked[i])
                mask += cur;
            cur *= 2;
        }
        // The mask is only stored, and a MapScreen owner's map only redrawn, when it differs from
        // the current one.
        if (mask != LiveMapManager.getInstance().getActiveLines()) {
            LiveMapManager.getInstance().setActiveLines(mask);
            // die karte neu zeichnen
            if (filter.owner instanceof MapScreen) {
                MapScreen m = (MapScreen) filter.owner;
                m.getMapView().postInvalidate();
            }
        }
        AppHelper.pushPageDefault(filter.owner, filter,
                9);
    }
}
