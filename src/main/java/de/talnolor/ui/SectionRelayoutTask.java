package de.talnolor.ui;

/**
 * Runnable that updates the view of a section
 */
class SectionRelayoutTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to do a relayout
   */
  SectionRelayoutTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Same as SectionRedrawTask: updateView only, with no refresh.
    section.updateView();
  }
}
