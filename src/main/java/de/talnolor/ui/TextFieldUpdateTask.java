/*
 * Puts a row's first subtitle string into its subtitle view, then shows or hides the view by
 * whether that string is empty. Unlike MultiTextUpdateTask, a LinearLayout gets text only in its
 * first child.
 */
package de.talnolor.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class TextFieldUpdateTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to update the texts
   */
  TextFieldUpdateTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    if ((section.subtitles != null) && (section.subtitleView != null)) {
      // Any other view type skips the text but still gets the visibility update.
      if (section.subtitleView instanceof TextView) {
        ((TextView) section.subtitleView).setText(section.subtitles[0]);
      } else if (section.subtitleView instanceof LinearLayout) {
        ((TextView) ((LinearLayout) section.subtitleView).getChildAt(0))
            .setText(section.subtitles[0]);
      }
      section.subtitleView.setVisibility(section.subtitles[0].length() > 0
          ? View.VISIBLE : View.GONE);
      // Requests a new layout so the parent re-measures after the text and visibility change.
      section.subtitleView.requestLayout();
    }
  }
}
