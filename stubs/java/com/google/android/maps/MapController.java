// Stand-in for the Google Maps v1 add-on class MapController, written for this app.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Moves and zooms a MapView. Nothing is animated, so every change takes effect at once. Safe to
 * call from any thread; the map is redrawn with postInvalidate.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.postInvalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /**
     * There is no animation to stop.
     */
    public void stopAnimation(boolean jumpToFinish) {
    }

    /**
     * Clamped to 1..21.
     */
    public void setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.postInvalidate();
    }

    public void zoomIn() {
        setZoom(mapView.zoom + 1);
    }

    public void zoomOut() {
        setZoom(mapView.zoom - 1);
    }

    /**
     * Picks the highest zoom level at which the spans, in microdegrees, fit around the current
     * centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        GeoPoint c = mapView.center;
        GeoPoint top = new GeoPoint(c.getLatitudeE6() + latSpanE6 / 2, c.getLongitudeE6() - lonSpanE6 / 2);
        GeoPoint bottom = new GeoPoint(c.getLatitudeE6() - latSpanE6 / 2, c.getLongitudeE6() + lonSpanE6 / 2);
        int zoomLevel = MapView.MAX_ZOOM;
        while (zoomLevel > MapView.MIN_ZOOM) {
            Projection p = new Projection(c, zoomLevel, mapView.viewWidth(), mapView.viewHeight());
            Point a = p.toPixels(top, null);
            Point b = p.toPixels(bottom, null);
            if (b.x - a.x <= mapView.viewWidth() && b.y - a.y <= mapView.viewHeight())
                break;
            zoomLevel--;
        }
        setZoom(zoomLevel);
    }
}
