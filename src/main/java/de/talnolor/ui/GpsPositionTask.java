/*
 * Holds the state of one dialog-driven GPS lookup. When run on the UI thread, it shows the shared
 * progress dialog and starts the first fix request. GpsLocationListener fills the best-fix fields
 * and delivers through callback with requestCode. The abort and cancel listeners stop the locator
 * and re-push pageContext under requestKey.
 */
package de.talnolor.ui;

import android.app.ProgressDialog;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;
import de.talnolor.main.LocationPickListener;

final class GpsPositionTask
  implements Runnable
{
  final BasePanel pageContext;
  final LocationTracker locator;
  final String requestKey;
  final Location2 location;
  final LocationPickListener callback;
  final int requestCode;
  /**
   * The best fix so far, written by GpsLocationListener.onMove; 0,0 means none has been saved.
   */
  int bestLatitude;
  int bestLongitude;
  float bestAccuracy;

  GpsPositionTask(BasePanel pageContext, LocationTracker locator, String requestKey, Location2 location, LocationPickListener callback, int requestCode)
  {
    this.pageContext = pageContext;
    this.locator = locator;
    this.requestKey = requestKey;
    this.location = location;
    this.callback = callback;
    this.requestCode = requestCode;
    bestLatitude = 0;
    bestLongitude = 0;
    bestAccuracy = (1.0F / 0.0F);
  }

  @Override
  public void run() {
    // Records the requesting page before the dialog opens.
    LocationMenuScreen.screen = pageContext;
    AppHelper.progressDialog = new ProgressDialog(TalnolorActivity.activity, 0);
    AppHelper.progressDialog.setTitle(Localizer.getText("GPS_POS"));
    AppHelper.progressDialog.setMessage(Localizer.getText("GPS_PROC"));
    AppHelper.progressDialog.setCancelable(true);
    AppHelper.progressDialog.setOnCancelListener(new GpsTaskCancelListener(this));
    AppHelper.progressDialog.setIndeterminate(true);
    // -3 is the neutral button. Aborting and cancelling both lead to the same stop and re-push.
    AppHelper.progressDialog.setButton(-3, Localizer.getText("CMD_ABORT"), new GpsTaskAbortListener(this));
    AppHelper.progressDialog.show();

    // First request: 10000, 1000 and 60000.
    locator.requestFix(10000L, 1000, 60000L, new GpsLocationListener(this));
  }
}
