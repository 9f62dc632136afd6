/*
 * Hides the home screen's progress bar; HomeScreen posts it to the UI thread on pause.
 */
package de.talnolor.ui;

import android.view.View;

class HideProgressRunnable implements Runnable
{
  final HomeScreen home;
  
  HideProgressRunnable(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public void run() {
    home.progressBar.setVisibility(View.GONE);
  }
}
