package de.talnolor.ui;

import android.widget.LinearLayout;

class LayoutRebuildTask implements Runnable {

  final ContentScreen container;

  LayoutRebuildTask(ContentScreen container) {
    this.container = container;
  }

  @Override
  public void run() {
    // Old views and tasks are cleared first, so a null or empty items2 leaves no rows.
    container.itemViews = null;
    container.tasks.removeAllElements();
    if ((container.items2 != null) && (container.items2.length > 0)) {
      container.itemViews = new LinearLayout[container.items2.length];
      // Rows that update themselves (the radar rows) go into tasks, which the refresh timer updates
      // while they are visible. Each row's layout is built with its own
      // index.
      for (int i = 0; (container.items2 != null) && (i < container.items2.length); ++i) {
        if (container.items2[i].isUpdatable()) {
          container.tasks.addElement(container.items2[i]);
        }
        ItemRow item = container.items2[i];
        LinearLayout o = item.createView(i);
        item.attach(container);
        item.setSelectable(item.isReady());
        container.itemViews[i] = o;
      }
    }
    // Refresh and scroll still run when no rows were built.
    container.refreshRowViews();
    container.scrollToTop();
  }
}
