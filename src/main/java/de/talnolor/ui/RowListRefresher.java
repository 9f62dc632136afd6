/*
 * Rebuilds a ContentScreen's scrolling list. It empties the scroll view and the row container,
 * re-adds each row at full width, restores the selection mark, then reattaches the container and
 * requests a new layout.
 */
package de.talnolor.ui;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

class RowListRefresher implements Runnable {

    final ContentScreen activity;
    final LinearLayout[] tasks;

    RowListRefresher(ContentScreen panel, LinearLayout[] rowLayouts) {
        this.activity = panel;
        this.tasks = rowLayouts;
    }

    public void run() {
        activity.scrollView.removeAllViews();
        activity.contentView3.removeAllViews();
        // A null array leaves the list empty.
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            activity.contentView3.addView(tasks[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The selected item is marked once, when the loop reaches its index. An index beyond
            // the last row marks nothing.
            if (i == activity.getSelectedIndex() && activity.getSelectedItem() != null) {
                activity.getSelectedItem().setSelected(true);
            }
        }
        activity.scrollView.addView(activity.contentView3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.rootLayout.requestLayout();
    }
}
