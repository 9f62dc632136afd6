package de.talnolor.ui;

class NearbyResultsUpdater implements Runnable
{
  final NearbyStopsUpdater updater;
  final ConnectionListAdapter results;
  
  NearbyResultsUpdater(NearbyStopsUpdater updater, ConnectionListAdapter results) {
    this.updater = updater;
    this.results = results;
  }
  
  /**
   * Runs on the UI thread. It shows the sorted list when it has entries, and otherwise the empty
   * hint.
   */
  @Override
  public void run() {
    updater.home.progressBar.setVisibility(8);
    if (results.getCount() > 0) {
      updater.home.favoritesList.setAdapter(results);
      updater.home.favoritesList.setScrollingCacheEnabled(false);
      updater.home.favoritesList.setVisibility(0);
    } else {
      updater.home.emptyText.setVisibility(0);
    }
  }
}
