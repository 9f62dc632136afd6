/*
 * Click handler that builds a fresh Location2 with type 98 on each click, then posts the message
 * "location" through AppHelper.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.main.Location2;
import de.talnolor.ui.AppHelper;

class LocationClickListener implements
        android.view.View.OnClickListener {
    LocationClickListener(Navigator host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        Location2 location = new Location2();
        location.setType(98);
        AppHelper.postMessage("location");
    }

    final Navigator host;
}
