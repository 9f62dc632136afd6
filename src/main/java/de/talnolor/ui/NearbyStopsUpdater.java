/*
 * Location callback for the home screen. On onMove or onScale it reads the tracker's position,
 * sorts the favorites by squared distance of their start and posts the list update to the UI
 * thread. It then stops the tracker; onPress and onRotate do nothing.
 */
package de.talnolor.ui;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.FavoritesMenu;
import de.talnolor.main.GestureListener;
import de.talnolor.main.TripRequest;

class NearbyStopsUpdater implements GestureListener {
  final HomeScreen home;
  final LocationTracker timer;
  
  NearbyStopsUpdater(HomeScreen home, LocationTracker tracker) {
    this.home = home;
    timer = tracker;
  }
  
  @Override
  public void onPress(int state) {}
  
  @Override
  public void onMove(int dx, int dy, float da) { onScale(dx, dy, da); }
  
  @Override
  public void onScale(int dx, int dy, float da) {
    int gpsLat = timer.getLatitude();
    int gpsLon = timer.getLongitude();
    // A position of (0, 0) counts as no fix: nothing is posted, the progress bar stays visible,
    // and the tracker is still stopped below.
    if ((gpsLon != 0) || (gpsLat != 0)) {
      TripRequest[] reqs = FavoritesMenu.getFavorites();
      // sort favorites by distance of their start location to the current position
      for (int i = 0; i < reqs.length; i++) {
        // Each pair i < j is swapped when reqs[i] is farther; e.g. distances 25, 4, 9 become 4, 9,
        // 25. Distances, including station lookups, are recomputed on every comparison.
        for (int j = i + 1; j < reqs.length; j++) {
          double d1 = home.computeDistance(reqs[i], gpsLon, gpsLat);
          double d2 = home.computeDistance(reqs[j], gpsLon, gpsLat);
          if (d1 > d2) {
            TripRequest tmp = reqs[i];
            reqs[i] = reqs[j];
            reqs[j] = tmp;
          }
        }
      }
      ConnectionListAdapter favAdapter = new ConnectionListAdapter(home, reqs);
      TalnolorActivity.activity.runOnUiThread(new NearbyResultsUpdater(this, favAdapter));
    }
    // The tracker is stopped after the first callback, whether or not a position was present.
    timer.stop();
  }
  
  @Override
  public void onRotate(int dx, int dy, float da) {}
}
