/*
 * Builds an indeterminate progress dialog on the UI thread, stores it in the static
 * LocationInputDialog.gpsDialog, shows it and then asks the shared locator for a position fix. The
 * result goes to a GpsPositionListener. Cancel and abort both go through listeners that stop the
 * locator and return to the input dialog's context.
 */
package de.talnolor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.talnolor.android.launcher.TalnolorActivity;

class GpsDialogStarter implements Runnable {
    final LocationInputDialog owner;

    GpsDialogStarter(LocationInputDialog dialog) {
        owner = dialog;
    }

    @Override
    public void run() {
        // The dialog is kept in a static field so that the abort, cancel and position listeners
        // can reach it. Those listeners check it for null before they use it.
        LocationInputDialog.gpsDialog = new ProgressDialog(TalnolorActivity.activity, 0);
        LocationInputDialog.gpsDialog.setTitle(Localizer.getText("GPS_POS"));
        LocationInputDialog.gpsDialog.setMessage(Localizer.getText("GPS_PROC"));
        // Being cancelable lets the back key cancel the dialog, and the cancel then reaches
        // GpsCancelListener.
        LocationInputDialog.gpsDialog.setCancelable(true);
        LocationInputDialog.gpsDialog.setOnCancelListener(new GpsCancelListener(this));
        LocationInputDialog.gpsDialog.setIndeterminate(true);
        LocationInputDialog.gpsDialog.setButton(DialogInterface.BUTTON_NEUTRAL, Localizer.getText("CMD_ABORT"), new GpsAbortListener(this));
        LocationInputDialog.gpsDialog.show();
        LocationInputDialog.locator.requestFix(-1L, 1000, 60000L, new GpsPositionListener(this));
    }
}
