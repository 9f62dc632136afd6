/*
 * Receives GPS callbacks for one GpsPositionTask and turns a result into a selected Location2 that
 * goes to the task's callback. Before the fallback, onMove keeps the fix with the lowest third
 * value in the task's best fields. When onRotate gets 0,0, it uses the saved fix if there is one,
 * otherwise it requests a looser fix once, and a later 0,0 shows a retry message. onPress offers
 * the location settings.
 */
package de.talnolor.ui;

import android.util.Log;

import de.talnolor.main.GestureListener;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;

class GpsLocationListener
  implements GestureListener
{
  /**
   * Set when the fallback request starts. From then on, onMove delivers each fix at once, and a
   * further 0,0 shows the failure message.
   */
  private boolean fixReceived;
  final GpsPositionTask task;

  GpsLocationListener(GpsPositionTask tracker)
  {
    this.task = tracker;
    fixReceived = false;
  }

  @Override
  public void onMove(int x, int y, float speed) {
    if (fixReceived) {
      onScale(x, y, speed);
    }
    else if (speed <= task.bestAccuracy) {
      task.bestLatitude = x;
      task.bestLongitude = y;
      task.bestAccuracy = speed;
    }
  }

  @Override
  public void onRotate(int latitude, int longitude, float speed) {
    if (AppHelper.progressDialog != null)
      if ((latitude == 0) && (longitude == 0))
      {
        // 0,0 in the best fields means nothing was saved.
        if ((task.bestLatitude != 0) || (task.bestLongitude != 0)) {
          onScale(task.bestLatitude, task.bestLongitude, task.bestAccuracy);
        }
        else if (fixReceived) {
          AppHelper.progressDialog.dismiss();
          AppHelper.showScreen(new MessageDialog(Localizer.getText("LOCATING_UNKNOWN"), Localizer.getText("GPS_NOT_POSSIBLE"), new LocationRetryListener(this), 0));
        }
        else
        {
          fixReceived = true;
          // Retries with 20000 and Integer.MAX_VALUE in place of 10000 and 1000, using this same
          // listener.
          task.locator.requestFix(20000L, Integer.MAX_VALUE, 60000L, this);
        }
      }
      else
        onScale(latitude, longitude, speed);
  }

  @Override
  public void onScale(int latitude, int longitude, float speed)
  {
    // A null dialog skips delivery, but the tracker is stopped either way.
    if (AppHelper.progressDialog != null) {
      String address = AppHelper.reverseGeocode(latitude, longitude);
      Location2 newLocation = new Location2(address, "A=16@O=" + address + "@X=" + longitude + "@Y=" + latitude);
      newLocation.setX(longitude);
      newLocation.setY(latitude);
      newLocation.setType(3);
      newLocation.setSelected(true);
      newLocation.setExtra(task.location.getExtra());
      LocationMenuScreen.gpsLocation = newLocation;
      AppHelper.progressDialog.dismiss();
      task.callback.onLocationSelected(newLocation, task.requestCode);
    }
    task.locator.stop();
  }

  @Override
  public void onPress(int x) {
    Log.e("FEHLER", "keine ortung!");
    AppHelper.progressDialog.dismiss();
    AppHelper.showScreen(new AlertDialogView(new LocationSettingsListener(this), Localizer.getText("LOCATING_UNKNOWN"), Localizer.getText("GPS_EINST_SET"), 0, Localizer.getText("CMD_YES"), Localizer.getText("CMD_NO")));
  }
}
