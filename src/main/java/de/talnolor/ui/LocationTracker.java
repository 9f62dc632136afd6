/*
 * Tracks the device position as a singleton LocationListener and reports to one GestureListener.
 * requestFix stores the target accuracy, the maximum age and the listener, answers at once from a
 * fresh stored fix or a recent last-known location, and otherwise schedules a timeout and has
 * LocationRequester register for updates on the UI thread. onLocationChanged keeps the most
 * accurate fix in microdegrees and calls onScale, then stop, once the target is met, or onMove
 * before that. onSelect2(1) ends a request through onRotate, and while recording each fix that is
 * reported on is added to a history capped at 50 entries.
 */
package de.talnolor.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.GestureListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.SelectionListener;

import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class LocationTracker implements LocationListener, SelectionListener {

    private static LocationTracker instance = null;

    private int targetAccuracy = 0;

    private long maxAge = 60000;

    /**
     * Read by describeLocation and recordPoint: 0 when no provider or service is available, 1
     * while a fix is pending or the provider is temporarily unavailable, 2 once coordinates are
     * held.
     */
    int fixState = 1;

    /**
     * Static, so they survive reset(); stop() cancels and nulls both.
     */
    private static Timer updateTimer = null, timeoutTimer = null;

    GestureListener listener;

    /**
     * Recorded points as '#'-separated strings of longitude, latitude, accuracy, session start
     * time and date, and fix time and date; once it holds 50 entries the oldest is dropped before
     * each add.
     */
    private Vector history = new Vector();

    LocationManager locationManager = null;

    /**
     * Set by a GPS-sourced location or an AVAILABLE GPS status; while it is set, non-GPS locations
     * can still replace the stored fix but neither notify the listener nor record a point, and
     * non-GPS status changes are ignored.
     */
    private boolean gpsFixed = false;

    /**
     * Coordinates in microdegrees (degrees times 1E6, truncated), so 48.5 degrees is stored as
     * 48500000; lastX/lastY hold the previous recorded point, and 0/0 means there is none.
     */
    private int longitude, latitude, lastX = 0, lastY = 0;
    
    private long lastFixTime;

    private TalnolorDateTime sessionStart;

    /**
     * Smallest accuracy radius in metres for the current fix; Integer.MAX_VALUE means none yet, so
     * the first location with an accuracy always replaces it.
     */
    private int bestAccuracy = Integer.MAX_VALUE;

    private boolean recording = false;

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * Takes the newest last-known location across all providers, by timestamp, and feeds it
     * through onLocationChanged as if it were a live update, so the same accuracy filter and
     * listener notifications apply.
     */
    public void fetchLastKnownLocation() {
        LocationManager lm = (LocationManager) TalnolorActivity.activity
                .getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = lm.getAllProviders();

        Location lastLocation = null;;
        for (String provider : providers) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null && (lastLocation == null || loc.getTime() > lastLocation.getTime())) {
                lastLocation = loc;
            }
        }
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }
    
    /**
     * Requests a fix with a 1000 m target accuracy and no listener; timeout1 is the request
     * timeout and timeout2 the maximum fix age.
     */
    public void startTracking(long timeout1, long timeout2) {
        requestFix(timeout1, 1000, timeout2, null);
    }

    /**
     * Parameters are stored first because hasFreshFix reads them. If the stored fix is fresh, a
     * listener gets onScale and the request stops; with no listener it returns without stopping
     * anything. A timeout of -1 means no timeout timer, while any other value below 1 returns
     * before updates are requested.
     */
    public synchronized void requestFix(long timeout, int accuracy,
            long maxAge, GestureListener listener) {

        this.targetAccuracy = accuracy;
        this.maxAge = maxAge;
        this.listener = listener;

        if (hasFreshFix()) {
            if (listener != null) {
                listener.onScale(latitude, longitude, bestAccuracy);
                stop();
            }
            return;
        }

        if (timeout < 1 && timeout != -1) {
            return;
        }

        Object oLocationManager = TalnolorActivity.activity
                .getSystemService(Context.LOCATION_SERVICE);

        // Without a location service the request fails at once with code 2.
        if (oLocationManager == null) {
            fixState = 0;
            if (listener != null) {
                listener.onPress(2);
            }
            return;
        }

        this.locationManager = (LocationManager) oLocationManager;

        // A timeout and live updates are started only when no cached location has already
        // satisfied the request; registration runs on the UI thread.
        if (!useCachedLocation()) {
            if (timeout != -1) {
                scheduleTimeout(timeout);
            }
            TalnolorActivity.activity.runOnUiThread(new LocationRequester(this));
        }
    }

    /**
     * Returns true when the stored fix is already fresh. Otherwise it clears the stored fix and
     * the timeout timer, then takes the newer of the GPS and network last-known locations. If that
     * location is younger than maxAge it becomes the current fix with fixState 2; when it also
     * meets the target and a listener is set, the listener gets onScale, the request stops and
     * true is returned. Example: with maxAge 60000, a location 30 s old is adopted and one 90 s
     * old is ignored.
     */
    private boolean useCachedLocation() {
        boolean rc = false;
        if (hasFreshFix())
            rc = true;
        else {
            longitude = 0;
            latitude = 0;
            bestAccuracy = Integer.MAX_VALUE;
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            lastFixTime = 0;
            fixState = 1;

            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            
            Location loc = null;
            if (gpsLocation == null && networkLocation != null) {
                loc = networkLocation;
            } else if (gpsLocation == null && networkLocation == null){
            } else if (gpsLocation != null && networkLocation == null) {
                loc = gpsLocation;
            } else if (gpsLocation.getTime() > networkLocation.getTime()) {
                loc = gpsLocation;
            } else {
                loc = networkLocation;
            }

            
            if (loc != null && (System.currentTimeMillis() - loc.getTime()) < maxAge) {
                
                longitude = (int) (loc.getLongitude() * 1E6);
                latitude = (int) (loc.getLatitude() * 1E6);
                lastFixTime = loc.getTime();
                fixState = 2;
                // Without an accuracy the reset MAX_VALUE remains, so such a location cannot meet
                // the target here.
                if (loc.hasAccuracy()) {
                    bestAccuracy = (int) loc.getAccuracy();
                }

                if (bestAccuracy <= targetAccuracy) {
                    if (listener != null) {
                        listener.onScale(latitude, longitude, bestAccuracy);
                        stop();
                        rc = true;
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Replaces any pending timeout timer with a new one that runs ThreadedTimerTask after timeout
     * ms; values of 0 or less schedule nothing.
     */
    private void scheduleTimeout(long timeout) {
        if (timeout > 0) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            ThreadedTimerTask task = new ThreadedTimerTask(this, 1);
            timeoutTimer = new Timer();
            timeoutTimer.schedule(task, timeout);
        }
    }

    private void cancelTimers() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Cancels both timers, unregisters the singleton from location updates and drops the listener,
     * so later updates notify no one.
     */
    public synchronized void stop() {
        cancelTimers();
        if (locationManager != null && instance != null) {
            locationManager.removeUpdates(instance);
        }
        listener = null;
    }

    /**
     * A fix is fresh when its accuracy meets the target and it is younger than maxAge. Example:
     * target 1000, accuracy 30, fix 20 s old and maxAge 60000 give true; with no fix, bestAccuracy
     * is MAX_VALUE and the first test returns false.
     */
    public boolean hasFreshFix() {

        if (bestAccuracy > targetAccuracy) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        if (lastFixTime + maxAge > currentTime) {
            return true;
        }

        return false;

    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public void setTargetAccuracy(int targetAccuracy) {
        this.targetAccuracy = targetAccuracy;

	}

    /**
     * A location replaces the stored fix when it has no accuracy or is at least as accurate as the
     * best so far. The listener is notified and a point recorded only for GPS locations, or while
     * no GPS fix exists: meeting the target gives onScale and stops the request, otherwise onMove
     * reports progress.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.hasAccuracy() && location.getAccuracy() <= bestAccuracy
                || !location.hasAccuracy()) {
            longitude = (int) (location.getLongitude() * 1E6);
            latitude = (int) (location.getLatitude() * 1E6);
            if (location.hasAccuracy()) {
                bestAccuracy = (int) location.getAccuracy();
            }
            lastFixTime = location.getTime();
            fixState = 2;
        }
        boolean gpsLocation = "gps".equals(location.getProvider());
        if (!gpsFixed || gpsLocation) {
            if (!gpsFixed && gpsLocation) {
                gpsFixed = true;
            }
            if (bestAccuracy <= targetAccuracy && listener != null) {
                listener.onScale(latitude, longitude, bestAccuracy);
                stop();
            } else if (listener != null) {
                listener.onMove(latitude, longitude, bestAccuracy);
            }
            recordPoint();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * A GPS status sets gpsFixed to whether GPS is AVAILABLE. After that, a GPS status, or any
     * provider's status while GPS is not fixed, updates fixState: OUT_OF_SERVICE gives 0 and
     * onPress(1), TEMPORARILY_UNAVAILABLE gives 1, and any other status gives 2 when coordinates
     * are held.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsFixed = status == LocationProvider.AVAILABLE;
        }
        if (!gpsFixed || LocationManager.GPS_PROVIDER.equals(provider)) {
            if (status == LocationProvider.OUT_OF_SERVICE) {
                fixState = 0;
                if (listener != null) {
                    listener.onPress(1);
                }
            } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                fixState = 1;

            } else if (latitude != 0 || longitude != 0) {
                fixState = 2;

            }
            recordPoint();
        }

	}

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    /**
     * Converts back to degrees and appends the accuracy in metres, so latitude 48500000, longitude
     * 9000000 and accuracy 15 give "48.5 9.0 (15m) " followed by a localized status text; if
     * either coordinate is 0 it returns the unknown-location text instead.
     */
    public String describeLocation() {
        String text;
        if (longitude != 0 && latitude != 0) {
            text = (latitude / 1E6) + " " + (longitude / 1E6) + " ";
            if (bestAccuracy > 0.0) {
                text += "(" + bestAccuracy + "m) ";
            }
            if (fixState == 3) {
                text += Localizer.getText("GPS_LAST");				
            } else {
                text += Localizer.getText("GPS_ST_KOORAVAIL");				
			}
        } else {
            text = Localizer.getText("LOCATING_UNKNOWN");
		}
        return text;
	}

    public int getFixState() {
        return fixState;
    }

    public int getBestAccuracy() {
        return bestAccuracy;
    }

    /**
     * Stops and drops the instance, so the next getInstance call creates a tracker with default
     * settings and an empty history.
     */
    public static void reset() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }

    /**
     * Adds the current fix to history only while recording and with fixState 2. If the new point
     * lies within the accuracy radius of the previous one and the history has more than one entry,
     * the previous entry is removed, so a stationary stretch collapses into its latest entry,
     * which keeps the older session start. A larger move starts a new session at this fix time.
     * Example: accuracy 20 m and a move of 12 m drop the earlier entry. Without a fix, the
     * previous point is forgotten and a new session begins.
     */
    private void recordPoint() {
        if (!recording) {
            return;
        }

        int newLongitude = longitude;
        int newLatitude = latitude;
		TalnolorDateTime fixtime = new TalnolorDateTime();

        if (fixState == 2) {
            // With no previous point, the current one becomes the reference, so the distance
            // checked below is 0.
            if (lastX == 0 && lastY == 0) {
                lastX = newLongitude;
                lastY = newLatitude;
			}

            System.out.println("X=" + newLongitude + " Y=" + newLatitude + " deviation="
                + getBestAccuracy() + " dateStart=" + formatDate(sessionStart) + " timeStart="
                + Localizer.formatTime(sessionStart) + " dateStop=" + formatDate(fixtime)
                + " timeStop=" + Localizer.formatTime(fixtime));
            String text = newLongitude + "#" + newLatitude + "#" + getBestAccuracy() + "#"
            + Localizer.formatTime(sessionStart) + "#" + formatDate(sessionStart) + "#"
            + Localizer.formatTime(fixtime) + "#" + formatDate(fixtime);

            if (history.size() >= 50) {
                history.removeElementAt(0);
            }
            history.addElement(text);

            float[] distance = new float[1];
            Location.distanceBetween(lastY / 1E6, lastX / 1E6, newLatitude / 1E6,
                    newLongitude / 1E6, distance);
            if (distance[0] <= getBestAccuracy()
                    && history.size() > 1) {
                history.removeElementAt(history.size() - 2);
            } else {
                sessionStart = fixtime;
            }

            lastX = newLongitude;
            lastY = newLatitude;
        } else {
            lastX = 0;
            lastY = 0;
            sessionStart = fixtime;
        }

    }

    /**
     * Index 1 ends the request: the listener is saved before stop() clears it and then receives
     * the current position through onRotate.
     */
    @Override
    public void onSelect2(int index) {
        if (index == 1) {

            GestureListener lopuscula = listener;

            stop();

            if (lopuscula != null) {
                lopuscula.onRotate(latitude, longitude, bestAccuracy);
        	}
        }
    }

    /**
     * Begins a session at the current time with no previous point, and records the current fix at
     * once if there is one.
     */
    public void startRecording() {
        sessionStart = new TalnolorDateTime();
        lastX = 0;
        lastY = 0;
        recording = true;
        recordPoint();
    }

    /**
     * Returns the history Vector itself, so changes made by the caller affect later recording.
     */
    public Vector getHistory() {
        return history;
	}

    // formats as yyyyMMdd
    private String formatDate(TalnolorDateTime hdt) {

        StringBuffer sb = new StringBuffer();
        sb.append(hdt.getField(1));
        // The month field is one lower than the printed month, so 1 is added before padding; month
        // and day below 10 get a leading zero, so field 2 holding 2 and field 5 holding 7 append
        // 03 and 07.
        if (hdt.getField(2) + 1 < 10) {
            sb.append("0");
        }
        sb.append(hdt.getField(2) + 1);
        if (hdt.getField(5) < 10) {
            sb.append("0");
        }
        sb.append(hdt.getField(5));
        return sb.toString();
    }

}
