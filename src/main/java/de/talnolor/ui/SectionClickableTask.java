/*
 * Rebuilds a row's layout, then makes each side row's layout clickable and focusable with the row
 * itself as click listener.
 */
package de.talnolor.ui;

import android.widget.LinearLayout;

class SectionClickableTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section whose children become clickable
   */
  SectionClickableTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Rebuilding first means the listeners land on the layouts that exist afterwards.
    section.rebuildLayout();
    if (section.sideRows != null) {
      for (int i = 0; i < section.sideRows.length; ++i) {
        LinearLayout cell = section.sideRows[i].getLayout();
        // Side rows without a layout are skipped.
        if (cell != null) {
          cell.setOnClickListener(section);
          cell.setClickable(true);
          cell.setFocusable(true);
        }
      }
    }
  }
}
