/*
 * Shows the row's indicator with the indicatorRes background while isArrowVisible() holds and
 * hides it otherwise; a row without an indicator view is left alone.
 */
package de.talnolor.ui;

import android.view.View;

class SectionToggleTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to change toggle view
   */
  SectionToggleTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    if (section.indicatorView != null) {
      if (section.isArrowVisible()) {
        // The background is set on every show, so a changed indicatorRes is picked up.
        section.indicatorView.setBackgroundResource(section.indicatorRes);
        section.indicatorView.setVisibility(View.VISIBLE);
      } else {
        section.indicatorView.setVisibility(View.GONE);
      }
    }
  }
}
