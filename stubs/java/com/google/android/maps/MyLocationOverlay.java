// Stand-in for the Google Maps v1 add-on class MyLocationOverlay, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Shows the device position as a blue dot. While enabled it listens to every location provider it
 * may use; getMyLocation is null until a fix or a last known location exists.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final Paint paint = new Paint();
    private volatile Location location;
    private volatile boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 96, 255);
    }

    /**
     * Returns true when at least one provider could be asked for updates.
     */
    public synchronized boolean enableMyLocation() {
        if (locationManager == null)
            return false;
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                enabled = true;
                Location last = locationManager.getLastKnownLocation(provider);
                if (location == null && last != null)
                    location = last;
            } catch (SecurityException e) {
                // no permission for this provider
            } catch (IllegalArgumentException e) {
                // provider gone
            }
        }
        return enabled;
    }

    public synchronized void disableMyLocation() {
        if (enabled)
            locationManager.removeUpdates(this);
        enabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return enabled;
    }

    public GeoPoint getMyLocation() {
        Location l = location;
        if (l == null)
            return null;
        return new GeoPoint((int) Math.round(l.getLatitude() * 1E6), (int) Math.round(l.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint p = getMyLocation();
        if (shadow || !enabled || p == null)
            return;
        Point pixel = mapView.getProjection().toPixels(p, null);
        canvas.drawCircle(pixel.x, pixel.y, 8, paint);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
