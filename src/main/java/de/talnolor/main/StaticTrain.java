/*
 * Serves a single train whose values are fixed when it is constructed, exposing them through the
 * TimedItemList accessors as a list with exactly one item. Most accessors ignore their index and
 * return either a constructor field or a constant. Per-stop rows are read from the stops vector of
 * String[] entries, and getItemLevel maps an item index to a 1-based level that getItemUrl,
 * getItemRef and getItemInfo turn back into a vector position.
 */
package de.talnolor.main;

import java.util.Vector;

public class StaticTrain extends TimedItemList {

  /**
   * Each element is a String[] holding url, ref and info at positions 0, 1 and 2.
   */
  private Vector stops;
  private String[] stopNames;
  private String displayName = null;
  private String name;
  private int arrivalTime;
  private int stopType;
  private int platform;
  private String direction;

  public StaticTrain(String name, int stoptype, int platform, int day, int time, String direction) {
    this.name = name;
    this.stopType = stoptype;
    this.platform = platform;
    // dayOffset is inherited from TimedItemList; it has no field of its own here.
    this.dayOffset = day;
    this.arrivalTime = time;
    this.direction = direction;
  }

  @Override
  public String getTitleText() {
    return "";
  }

  @Override
  public int getItemTime(int index) {
    return arrivalTime;
  }

  @Override
  public int getItemState(int index) {
    return 2;
  }

  @Override
  public String getItemId(int index) {
    // "---" stands in for a missing direction, so callers always get a non-null id.
    return (direction == null) ? "---" : direction;
  }

  @Override
  public int getItemSpan(int index) {
    return (stopNames == null) ? 0 : stopNames.length;
  }

  @Override
  public String getItemNameAt(int index, int buf) {
    // buf indexes stopNames directly, so it must lie below getItemSpan(index).
    return stopNames[buf];
  }

  @Override
  public String getItemKey(int index) {
    return "";
  }

  @Override
  public String getItemType(int index) {
    return "";
  }

  @Override
  public String getItemCode(int index) {
    return "---";
  }

  @Override
  public String getItemName(int index) {
    return parseKeyword(name);
  }

  @Override
  public String getItemText(int index) {
    return normalizeKey(name);
  }


  @Override
  public int getItemCount() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public int getTotal() {
    return -1;
  }

  @Override
  public String getNullLabel() {
    return "";
  }

  @Override
  public int getLimit() {
    return 0;
  }

  @Override
  public String getRealtimePlatform(int index, boolean field) {
    return "";
  }

  @Override
  public int getItemLevel(int index) {
    // With three stops, index 0 gives 1, index 2 gives 3 and index 3 gives 0, so a level of 0
    // marks the end.
    return ((stops == null) || (stops.size() == 0) || (index == stops.size())) ? 0 : index + 1;
  }

  @Override
  public String getItemUrl(int index) {
    // Subtracts 1 to undo the +1 that getItemLevel adds, so a level of 1 reads stops element 0.
    return ((String[]) stops.elementAt(index - 1))[0];
  }

  @Override
  public String getItemSymbol(int index) {
    return getItemUrl(index);
  }

  @Override
  public String getItemRef(int index) {
    return ((String[]) stops.elementAt(index - 1))[1];
  }

  @Override
  public String getItemInfo(int index) {
    return ((String[]) stops.elementAt(index - 1))[2];
  }

  @Override
  public int getWeight(int index) {
    // The stop type given to the constructor is reported as the weight.
    return stopType;
  }

  @Override
  public int getPenalty(int index) {
    // The platform given to the constructor is reported as the penalty.
    return platform;
  }

  @Override
  public String getItemValue(int index) {
    return null;
  }

  @Override
  public String getDisplayText(int index) {
    // A name set through setDisplayName overrides the inherited trimmed text.
    return (displayName == null) ? getTrimmedText(index) : displayName;
  }

  public void setDisplayName(String name) {
    displayName = name;
  }
}
