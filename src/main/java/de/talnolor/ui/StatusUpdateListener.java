/*
 * Maps a selection state to status changes: state 2 shows the progress bar, state 3 shows the
 * adapter's text, and other states hide and clear both. StatusUpdateTask applies them on the UI
 * thread.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.android.SelectionListener;
import de.talnolor.android.launcher.TalnolorActivity;

class StatusUpdateListener implements SelectionListener {

  final LocationFinderView screen;

  StatusUpdateListener(LocationFinderView screen) {
    this.screen = screen;
  }

  @Override
  public void onSelectionChanged(int selected) {
    final int vis;
    final String txt;
    if (selected == 2) {
      vis = View.VISIBLE;
    } else {
      vis = View.GONE;
    }
    if (selected == 3) {
      // The adapter text is read here on the calling thread, before posting.
      txt = screen.resultAdapter.getText();
    } else {
      txt = "";
    }
    TalnolorActivity.activity.runOnUiThread(new StatusUpdateTask(this, vis, txt));
  }
}
