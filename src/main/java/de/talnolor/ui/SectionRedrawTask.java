package de.talnolor.ui;

/**
 * Runnable that updates the view of a section
 */
class SectionRedrawTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to redraw
   */
  SectionRedrawTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Only updates the view, with no refresh, same as SectionRelayoutTask.
    section.updateView();
  }
}
