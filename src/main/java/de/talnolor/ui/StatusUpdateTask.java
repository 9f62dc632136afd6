/*
 * Applies StatusUpdateListener's values: progress bar visibility, and a message view hidden when
 * its text is null or empty.
 */
package de.talnolor.ui;

import android.view.View;

class StatusUpdateTask implements Runnable {

  final StatusUpdateListener owner;

  final int vis;
  final String txt;

  StatusUpdateTask(StatusUpdateListener owner, int vis, String txt) {
    this.owner = owner;
    this.vis = vis;
    this.txt = txt;
  }

  @Override
  public void run() {
    owner.screen.progressBar.setVisibility(vis);
    owner.screen.messageView2.setVisibility(txt != null && txt.length() > 0 ? View.VISIBLE : View.GONE);
    // Text is set even when hidden, so an empty string clears stale text.
    owner.screen.messageView2.setText(txt);
  }
}
