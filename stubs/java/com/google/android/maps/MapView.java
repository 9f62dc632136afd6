// Stand-in for the Google Maps v1 add-on class MapView, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it paints a plain background, then lets its overlays draw. It keeps the
 * centre and the zoom level (1 to 21), and a drag pans the map unless an overlay takes the event.
 */
public class MapView extends View {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    /** Changed by MapController; read from other threads, hence volatile. */
    volatile GeoPoint center = new GeoPoint(0, 0);
    volatile int zoom = MIN_ZOOM;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean satellite;
    private boolean dragging;
    private int lastX;
    private int lastY;

    /**
     * The API key is not used.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(center, zoom, viewWidth(), viewHeight());
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * Latitude covered by the view, in microdegrees.
     */
    public int getLatitudeSpan() {
        Projection p = getProjection();
        return Math.abs(p.fromPixels(0, 0).getLatitudeE6()
                - p.fromPixels(0, viewHeight()).getLatitudeE6());
    }

    /**
     * Longitude covered by the view, in microdegrees.
     */
    public int getLongitudeSpan() {
        Projection p = getProjection();
        return Math.abs(p.fromPixels(viewWidth(), 0).getLongitudeE6()
                - p.fromPixels(0, 0).getLongitudeE6());
    }

    /**
     * Satellite mode only darkens the background here.
     */
    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? 0xff506048 : 0xffeeeae0);
        // A copy, so an overlay list changed while drawing does not break the loop.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTouchEvent(event, this))
                return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a drag whose down event arrived here pans. The centre moves against the
                // drag, so the map follows the finger.
                if (dragging) {
                    Point p = getProjection().toPixels(center, null);
                    controller.setCenter(getProjection().fromPixels(p.x - (x - lastX), p.y - (y - lastY)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * The view size, or the screen size before the first layout, so that zoomToSpan works on a map
     * that is not shown yet.
     */
    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }
}
