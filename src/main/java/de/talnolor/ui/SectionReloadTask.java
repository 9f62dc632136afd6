package de.talnolor.ui;

/**
 * Runnable that refreshes a section, then updates its view and the section
 */
class SectionReloadTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to reload
   */
  SectionReloadTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Refresh comes first, then the view and section updates, the same steps as
    // SectionFullRefreshTask.
    section.refresh();
    section.updateView();
    section.updateSection();
  }
}
