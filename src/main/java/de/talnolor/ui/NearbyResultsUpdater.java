/*
 * Runs on the UI thread after the favorites are sorted. It hides the progress bar, then shows the
 * list with the sorted adapter, or shows the empty-text hint when there are no favorites.
 */
package de.talnolor.ui;

import android.view.View;

class NearbyResultsUpdater implements Runnable
{
  final NearbyStopsUpdater updater;
  final ConnectionListAdapter results;
  
  NearbyResultsUpdater(NearbyStopsUpdater updater, ConnectionListAdapter results) {
    this.updater = updater;
    this.results = results;
  }
  
  @Override
  public void run() {
    updater.home.progressBar.setVisibility(View.GONE);
    if (results.getCount() > 0) {
      updater.home.favoritesList.setAdapter(results);
      updater.home.favoritesList.setScrollingCacheEnabled(false);
      updater.home.favoritesList.setVisibility(View.VISIBLE);
    } else {
      updater.home.emptyText.setVisibility(View.VISIBLE);
    }
  }
}
