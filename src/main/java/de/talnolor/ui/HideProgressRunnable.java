package de.talnolor.ui;

/**
 * Posted from onPause so the progress bar is hidden on the UI thread.
 */
class HideProgressRunnable implements Runnable
{
  final HomeScreen home;
  
  HideProgressRunnable(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public void run() {
    home.progressBar.setVisibility(8);
  }
}
