/*
 * On each onSelect2 call, it walks the ContentScreen's rows and updates only those that overlap
 * the scroll view's visible window. The key argument is not used.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.main.SelectionListener;

class ScrollVisibilityListener implements SelectionListener {

    final ContentScreen owner;

    ScrollVisibilityListener(ContentScreen panel) {
        owner = panel;
    }

    @Override
    public void onSelect2(int key) {
        for (int i = 0; i < owner.tasks.size(); i++) {
            ItemRow row = (ItemRow) owner.tasks.elementAt(i);
            // A row without a view is skipped. A row whose bottom equals scrollY counts as hidden.
            View box = row.getRowView();
            // notify only rows that are inside the visible scroll area
            if (box != null && box.getBottom() > owner.scrollView.getScrollY() && box.getTop() < owner.scrollView
                    .getScrollY() + owner.scrollView.getHeight()) {
                row.update();
            }
        }
    }
}
