package de.talnolor.ui;

import android.view.View;

/**
 * Runnable that sets the visibility of a sections icon
 */
class SectionIconTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to change icon view
   */
  SectionIconTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Without an icon view nothing changes. A hidden icon uses GONE, so it takes no space in the
    // layout.
    if (section.highlightBar != null) {
      if (section.marked) {
        section.highlightBar.setVisibility(View.VISIBLE);
      } else {
        section.highlightBar.setVisibility(View.GONE);
      }
    }
  }
}
