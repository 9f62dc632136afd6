package de.talnolor.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable that writes texts into the text view, one entry per child when the view is a
 * LinearLayout.
 */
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
    if ((section.texts != null) && (section.textView != null)) {
      if (section.textView instanceof TextView) {
        ((TextView) section.textView).setText(section.texts[0]);
      } else if (section.textView instanceof LinearLayout) {
        LinearLayout layout = (LinearLayout) section.textView;
        int maxChildren = layout.getChildCount();
        // Stops when either the children or the texts run out. Extra children keep their old text.
        for (int i = 0; i < maxChildren; ++i) {
          if (i >= section.texts.length) {
            break;
          }
          ((TextView) layout.getChildAt(i)).setText(section.texts[i]);
        }
      }
      // Visibility depends only on the first text, even when there are several children.
      section.textView.setVisibility(section.texts[0].length() > 0
          ? View.VISIBLE : View.GONE);
      section.textView.requestLayout();
    }
  }
}
