/*
 * Answers the locating-failed message from GpsLocationListener. Any selection re-pushes the
 * requesting page under its request key with mode 9, and confirm returns false.
 */
package de.talnolor.ui;

import de.talnolor.main.RequestListener;

class LocationRetryListener
  implements RequestListener
{
  final GpsLocationListener locationListener;

  LocationRetryListener(GpsLocationListener gpsLocationListener)
  {
    this.locationListener = gpsLocationListener;
  }

  @Override
  public void onSelect(int code)
  {
    AppHelper.pushPageWithKey(locationListener.task.pageContext, locationListener.task.pageContext, locationListener.task.requestKey, 9);
  }

  @Override
  public boolean confirm(int reqCode, String cmd)
  {
    return false;
  }
}
