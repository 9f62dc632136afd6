// Stand-in for the Google Maps v1 add-on class Projection, written for this app.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and view pixels with the Web-Mercator formulas: the whole world is
 * 256 * 2^zoom pixels wide, and the map centre sits in the middle of the view.
 */
public class Projection {
    /** Earth's circumference at the equator, in metres. */
    private static final double EQUATOR_METERS = 40075016.686;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int halfWidth;
    private final int halfHeight;

    Projection(GeoPoint center, int zoom, int width, int height) {
        worldSize = 256.0 * (1 << zoom);
        centerX = worldX(center.getLongitudeE6());
        centerY = worldY(center.getLatitudeE6());
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    /**
     * Fills out with the pixel of the point; a null out gets a new Point. Returns out.
     */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null)
            out = new Point();
        out.x = (int) Math.round(worldX(in.getLongitudeE6()) - centerX) + halfWidth;
        out.y = (int) Math.round(worldY(in.getLatitudeE6()) - centerY) + halfHeight;
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double wx = centerX + x - halfWidth;
        double wy = centerY + y - halfHeight;
        double lon = wx / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    /**
     * Pixels covered by the given metres at the equator.
     */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize / EQUATOR_METERS);
    }

    private double worldX(int lonE6) {
        return (lonE6 / 1E6 + 180.0) / 360.0 * worldSize;
    }

    private double worldY(int latE6) {
        // Clamped to the Mercator limit, so the poles do not give infinite values.
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
