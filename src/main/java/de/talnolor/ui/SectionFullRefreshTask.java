package de.talnolor.ui;

/**
 * Runnable that refreshes a section, then updates its view and the section
 */
class SectionFullRefreshTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to refresh
   */
  SectionFullRefreshTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Refresh comes first, then the view and section updates. SectionReloadTask runs the same
    // steps.
    section.refresh();
    section.updateView();
    section.updateSection();
  }
}
