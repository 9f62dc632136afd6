// Stand-in for the Google Maps v1 add-on class Overlay, written for this app.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn on top of a MapView. MapView calls draw for every overlay in list order, and
 * offers touch events to them, last overlay first.
 */
public abstract class Overlay {

    /**
     * Draws nothing. MapView calls this only with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the overlay has used the event; the map then does not pan.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
