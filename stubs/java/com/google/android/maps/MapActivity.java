// Stand-in for the Google Maps v1 add-on class MapActivity, written for this app.
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a MapView. Only the members this app uses.
 */
public abstract class MapActivity extends Activity {

    /**
     * Tells whether the activity shows a route.
     */
    protected abstract boolean isRouteDisplayed();
}
