package de.talnolor.ui;

import android.view.View;

/**
 * Runnable that sets the visibility of a sections title
 */
class SectionVisibilityTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to change title view
   */
  SectionVisibilityTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Sections without a title view are skipped. A hidden title uses GONE, so it keeps no space.
    if (section.titleView != null) {
      section.titleView.setVisibility(section.titleVisible ? View.VISIBLE : View.GONE);
    }
  }
}
