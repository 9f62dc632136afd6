package de.talnolor.ui;

/**
 * Runnable that sets the background of a section
 */
class SectionBackgroundTask implements Runnable {

  final ItemRow section;

  /**
   * Creates a new runnable
   * @param section Section to change the background of
   */
  SectionBackgroundTask(ItemRow section) {
    this.section = section;
  }

  @Override
  public void run() {
    // A resource id of 0 means no background is set, so the current background stays.
    if (section.itemContainer != null && section.backgroundRes != 0) {
      section.itemContainer.setBackgroundResource(section.backgroundRes);
    }
  }
}
