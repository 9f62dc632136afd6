package de.talnolor.ui;

/**
 * Runnable that refreshes a section
 */
class SectionRefreshTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to refresh
   */
  SectionRefreshTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // Only calls refresh, with no view update, unlike SectionFullRefreshTask.
    section.refresh();
  }
}
