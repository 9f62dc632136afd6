package de.talnolor.ui;

import android.view.View;
import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;

/**
 * Runnable that adds or removes a small progress bar in a section's progress container.
 */
class ProgressViewTask implements Runnable {

  final ItemRow section;

  final boolean visible;

  /**
   * Creates a new runnable
   * @param section Section to add a progress bar
   * @param visible State to set
   */
  ProgressViewTask(ItemRow section, boolean visible) {
    this.section = section;
    this.visible = visible;
  }

  @Override
  public void run() {
    // Both branches check progressBar, so repeating the same state does nothing. The container is
    // visible only while the bar exists.
    if (visible && section.progressBar == null) {
      section.progressBar = ViewFactory.createSmallProgressBar();
      section.endBox.addView(section.progressBar, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      section.endBox.setVisibility(View.VISIBLE);
    } else if (!visible && section.progressBar != null) {
      section.endBox.removeView(section.progressBar);
      section.progressBar = null;
      section.endBox.setVisibility(View.GONE);
    }
  }
}
