/*
 * Answers the location-settings question from GpsLocationListener.onPress. The requesting page is
 * re-pushed with mode 9 either way. Only on yes does it open the system location source settings,
 * and if that activity fails to start, the app stays on the re-pushed page.
 */
package de.talnolor.ui;

import android.content.Intent;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.RefreshListener;

class LocationSettingsListener
  implements RefreshListener
{
  final GpsLocationListener locationListener;

  LocationSettingsListener(GpsLocationListener gpsLocationListener)
  {
    this.locationListener = gpsLocationListener;
  }

  @Override
  public void onRefresh(boolean requeryNow, int code)
  {
    AppHelper.pushPageWithKey(locationListener.task.pageContext, locationListener.task.pageContext, locationListener.task.requestKey, 9);
    if (requeryNow) {
      Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
      try
      {
        TalnolorActivity.activity.startActivity(intent);
      }
      catch (Exception ignored)
      {
      }
    }
  }
}
