/*
 * Copies an ItemRow's subtitle strings into its subtitle view. A single TextView gets the first
 * string, and a LinearLayout gets one string per TextView child. The view is then shown or hidden
 * by whether the first string is empty.
 */
package de.talnolor.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MultiTextUpdateTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to update the children
   */
  MultiTextUpdateTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    if ((section.subtitles != null) && (section.subtitleView != null)) {
      if (section.subtitleView instanceof TextView) {
        ((TextView) section.subtitleView).setText(section.subtitles[0]);
      } else if (section.subtitleView instanceof LinearLayout) {
        LinearLayout layout = (LinearLayout) section.subtitleView;
        int maxChildren = layout.getChildCount();
        for (int i = 0; i < maxChildren; ++i) {
          // Stops at whichever runs out first; with 3 children and 2 strings, the third child
          // keeps its old text.
          if (i >= section.subtitles.length) {
            break;
          }
          ((TextView) layout.getChildAt(i)).setText(section.subtitles[i]);
        }
      }
      // Visibility depends only on subtitles[0], which must exist and be non-null.
      section.subtitleView.setVisibility(section.subtitles[0].length() > 0
          ? View.VISIBLE : View.GONE);
      section.subtitleView.requestLayout();
    }
  }
}
