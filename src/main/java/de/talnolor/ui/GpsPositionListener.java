/*
 * Receives the outcome of the fix request through the GestureListener callbacks. onScale carries
 * the coordinates and turns them into a selected location that it hands to the input dialog.
 * onPress and onRotate cancel the progress dialog, which leads into GpsCancelListener. onMove does
 * nothing, and every other callback does nothing while gpsDialog is null.
 */
package de.talnolor.ui;

import de.talnolor.main.GestureListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;

class GpsPositionListener implements GestureListener {
    final GpsDialogStarter owner;

    GpsPositionListener(GpsDialogStarter starter) {
        owner = starter;
    }

    @Override
    public void onPress(int code) {
        if (LocationInputDialog.gpsDialog != null) {
            LocationInputDialog.gpsDialog.cancel();
        }
    }

    @Override
    public void onScale(int y, int x, float value) {
        Location2 gps;

        if (LocationInputDialog.gpsDialog != null) {
            TalnolorDateTime now = new TalnolorDateTime();
            String locName = Localizer.getText("ORTUNG") + " " + Localizer.formatDateWeekday(now) + " " + Localizer.formatTime(now);
            // The id embeds the display name and the raw coordinates. For example, x=5 and y=7
            // give "A=16@O=<name>@X=5@Y=7".
            String locid0 = "A=16@O=" + locName +
                      "@X=" + x + "@Y=" + y;
            gps = new Location2(locName, locid0);
            gps.setX(x);
            gps.setY(y);
            gps.setType(3);

            // select this location
            gps.setSelected(true);

            // The dialog is dismissed, not cancelled, so GpsCancelListener does not run.
            // Navigation is left to onLocationSelected with mode 0, which opens a POI menu or a
            // location list.
            LocationInputDialog.gpsDialog.dismiss();
            owner.owner.onLocationSelected(gps, 0);
        }
    }

    @Override
    public void onRotate(int y, int x, float value) {
        if (LocationInputDialog.gpsDialog != null) {
            LocationInputDialog.gpsDialog.cancel();
        }
    }

    @Override
    public void onMove(int y, int x, float value) {
    }
}
