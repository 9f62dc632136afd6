/*
 * Reads one train from a binary ResourceReader buffer and exposes its stops ("items") through the
 * TimedItemList accessors. The record number in index selects a 12-byte header at buffer offset
 * 74, and the header points to an array of 20-byte item entries that getRecordField and
 * getRecordString address by byte position. Entry fields refer to further tables in the same
 * buffer: a station table at readInt(54), geometry at readInt(62) and span names at readInt(58),
 * with strings resolved through readStringFromTable. The constructor locates a per-train section
 * whose offset feeds the realtime and substop readers. Segments set through setSegment replace the
 * geometry and stop data of the first and last items, and readers from version 6 on take text from
 * key/value maps instead of raw strings.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;

import java.util.Hashtable;
import java.util.Vector;

public class TrainRecord extends TimedItemList {

  /**
   * Slot 0 overrides the first item and slot 1 the last; the field stays null until setSegment is
   * first called.
   */
  private RouteSegmentLoader[] segments;
  private int index;
  protected ResourceReader buffer;
  private int offset;

  /**
   * Computes the section offset as the reader's section base plus a per-record 16-bit delta taken
   * from a table that starts blockSize bytes into the section.
   */
  public TrainRecord(ResourceReader reader, int position) {
    this(position);
    buffer = reader;
    offset = reader.getSectionOffset();
    // When the section base is not positive, offset keeps that value and no delta is read.
    if (offset <= 0)
      return;
    int delta = reader.readUnsignedShort(offset + reader.getBlockSize() + position * 2);
    // A zero delta means the record has no section, so offset becomes 0 rather than pointing at
    // the section base.
    if (delta != 0)
      offset += delta;
    else
      offset = 0;
  }

  public TrainRecord(int record) {
    index = record;
  }

  public TrainRecord() {
  }

  public String getConnectionId() {
    String result = null;
    // getTotalCount() is used as the address of a table with one 16-bit entry per record, and 0
    // means there is no such table.
    int table = buffer.getTotalCount();
    if (table == 0)
      return null;
    int pos = buffer.readUnsignedShort(table + index * 2);
    result = buffer.findValue(pos, "ConnectionId");
    return result;
  }

  // tests one bit of the record's day bitmap
  public boolean isActiveAt(int bit) {
    bit += 0;
    // The second 16-bit word of the header holds the address of the day bitmap, relative to the
    // base stored at readInt(32).
    int offset = buffer.readUnsignedShort(index * 12 + 74 + 0);
    int first = buffer.readUnsignedShort(buffer.readInt(32) + offset + 2);
    // The bitmap covers whole bytes starting at byte number first, with a byte length read at +4.
    // For example, first=2 and length=3 cover bits 16 through 39, and any bit outside that range
    // is false.
    if ((first * 8 <= bit) && (first * 8 + buffer.readUnsignedShort(buffer.readInt(32) + offset + 4) * 8 > bit)) {
      int rel = bit - first * 8;
      int val = buffer.readByte((rel >> 3) + (offset + buffer.readInt(32) + 6));
      // Bits are taken MSB first: for bit 21 with first=2, rel is 5, so the code reads byte 0 and
      // tests mask 1<<2.
      int align = 7 - (rel & 7);
      return ((val & (1 << align)) != 0);
    } else
      return false;
  }

  @Override
  public String getTitleText() {
    int addr = buffer.readUnsignedShort(index * 12 + 74 + 0);
    // The first word of the bitmap block holds the string-table index of the train's title.
    return buffer.readStringFromTable(buffer.readUnsignedShort(addr + buffer.readInt(32) + 0));
  }

  /**
   * Each item entry is 20 bytes, and idx is a byte position within it. Position 0 is the time, 2 a
   * station, 4 the arrival, 6 a second station, 8 the state, 10 the name, 12 and 14 platform
   * strings or geometry, 16 the attribute line and 18 span info.
   */
  private int getRecordField(int rec, int idx) {
    int addr = buffer.readInt(index * 12 + 74 + 2);
    return buffer.readUnsignedShort(addr + 74 + rec * 20 + idx);
  }

  private String getRecordString(int rec, int idx) {
    int addr = buffer.readInt(index * 12 + 74 + 2);
    return buffer.readStringFromTable(buffer.readUnsignedShort(addr + 74 + rec * 20 + idx));
  }

  @Override
  public int getItemTime(int index) {
    return getRecordField(index, 0);
  }

  @Override
  public int getArrivalTime(int index) {
    return getRecordField(index, 4);
  }

  @Override
  public int getItemState(int index) {
    return getRecordField(index, 8);
  }

  public Hashtable getAttributes(int index) {
    Hashtable<String, String> attribs = null;
    // A negative index selects the record-level attributes through the getTotalCount table; other
    // values use the item's attribute line at field 16.
    if (index < 0) {
      int table = buffer.getTotalCount();
      if (table == 0)
        return null;
      int pos = buffer.readUnsignedShort(table + this.index * 2);
      attribs = buffer.getEntryMap(pos);
    } else {
      int pos = getRecordField(index, 16);
      attribs = buffer.getEntryMap(pos);
    }
    return attribs;
  }

  @Override
  public int getSectionDuration(int index) {
    int result = -1;
    int itemstate = getItemState(index);
    try {
      // Items with state 2 have no duration and keep -1.
      if (itemstate != 2) {
        if (buffer.isVersion6OrLater()) {
          int line = getRecordField(index, 16);
          result = Integer.parseInt(buffer.findValue(line, "Duration"));
        } else {
          result = Integer.parseInt(getRecordString(index, 16));
        }
        // The stored value is read as hhmm: 135 gives 35 minutes plus 1 hour, which is 60*1+35 =
        // 95 minutes.
        int minute = result % 100;
        result /= 100;
        result = (60 * result) + minute;
      }
    } catch (Exception xc) {
      // an unparsable duration leaves the result at -1
    }
    return result;
  }

  @Override
  public String getItemId(int index) {
    String result = null;
    if (buffer.isVersion6OrLater()) {
      int line = getRecordField(index, 16);
      result = buffer.findValue(line, "Direction");
    } else {
      // Older readers store the direction as text, and only the first matching leading prefix is
      // removed, so "to X" becomes "X".
      result = getRecordString(index, 16);
      if (result.startsWith("nach "))
        result = result.substring(5);
      else if (result.startsWith("to "))
        result = result.substring(3);
      else if (result.startsWith("Dir. "))
        result = result.substring(5);
      else if (result.startsWith("Kier. "))
        result = result.substring(6);
    }
    return result;
  }

  @Override
  public String getRemark(int index) {
    String result = null;
    // Older readers have no class field, so null is returned for them.
    if (buffer.isVersion6OrLater()) {
      int line = getRecordField(index, 16);
      result = buffer.findValue(line, "Class");
    }
    return result;
  }

  @Override
  public String getDisplayText(int index) {
    String result = null;
    if (buffer.isVersion6OrLater()) {
      int line = getRecordField(index, 16);
      // From version 6 on, a "TalnolorName" value overrides the inherited trimmed text.
      result = buffer.findValue(line, "TalnolorName");
      if (result != null)
        return result;
    }
    return getTrimmedText(index);
  }

  @Override
  public int getItemSpan(int index) {
    // Field 18 is an offset into the table at readInt(58), and that entry begins with its name
    // count.
    int info = getRecordField(index, 18);
    int offset = buffer.readInt(58);
    return buffer.readUnsignedShort(offset + info + 0);
  }

  @Override
  public int getPriority(int index) {
    if (segments != null) {
      // The first and last items take their point count from a loaded segment when one is set; all
      // other items read the geometry table.
      if ((index == 0) && (segments[0] != null))
        return segments[0].getKoordCount();
      if ((index == getItemCount() - 1) && (segments[1] != null))
        return segments[1].getKoordCount();
    }
    int result = 0;
    // A zero geometry base means no geometry is present, and the result stays 0.
    if (buffer.readInt(62) != 0) {
      int addr = getRecordField(index, 14);
      result = buffer.readUnsignedShort(addr + buffer.readInt(62) + 0);
    }
    return result;
  }

  public int[] getCoordinates(int index, int step) {
    int[] result = null;
    if ((index == 0) && (segments != null) && (segments[0] != null)) {
      result = segments[0].getKoord(step);
    } else if ((index == getItemCount() - 1) && (segments != null) && (segments[1] != null)) {
      result = segments[1].getKoord(step);
    } else {
      // Geometry is a 16-bit count followed by 8-byte points holding two ints each, so step 3
      // starts at +2+24.
      int offset = getRecordField(index, 14) + buffer.readInt(62) + 2;
      offset += step * 8;
      result = new int[2];
      result[0] = buffer.readInt(offset + 0);
      result[1] = buffer.readInt(offset + 0 + 4);
    }
    return result;
  }

  private int getRecordOffset(int index) {
    int offset = getRecordField(index, 14) + buffer.readInt(62) + 2;
    // Skips the count and every point to reach the stop block: with 5 points this is +2+40.
    offset += getPriority(index) * 8;
    return offset;
  }

  @Override
  public int getRouteSegmentCount(int index) {
    if (segments != null) {
      if ((index == 0) && (segments[0] != null))
        return segments[0].getSegmentCount();
      if ((index == getItemCount() - 1) && (segments[1] != null))
        return segments[1].getSegmentCount();
    }
    int result = 0;
    // Stop counts are read only for compressed buffers that have a positive geometry base and a
    // non-zero geometry field for this item.
    if (buffer.isCompressed() && (buffer.readInt(62) > 0) && (getRecordField(index, 14) > 0)) {
      int offset = getRecordOffset(index);
      result = buffer.readUnsignedShort(offset + 0);
    }
    return result;
  }

  public String getStopName(int index, int buf) {
    String result = null;
    if ((index == 0) && (segments != null) && (segments[0] != null)) {
      result = segments[0].getSegmentField(buf, 0);
    } else if ((index == getItemCount() - 1) && (segments != null) && (segments[1] != null)) {
      result = segments[1].getSegmentField(buf, 0);
    } else {
      int stop = getRecordOffset(index);
      // The stop block starts with a 16-bit count followed by 12-byte stop entries; the name index
      // sits at +0 of entry buf.
      result = buffer.readStringFromTable(buffer.readUnsignedShort(stop + 2 + buf * 12 + 0));
    }
    return result;
  }

  public String getStopLabel(int index, int buf) {
    String result = null;
    if ((index == 0) && (segments != null) && (segments[0] != null)) {
      result = segments[0].getSegmentField(buf, 1);
    } else if ((index == getItemCount() - 1) && (segments != null) && (segments[1] != null)) {
      result = segments[1].getSegmentField(buf, 1);
    } else {
      int stop = getRecordOffset(index);
      // The label's string index sits 6 bytes into the stop entry.
      result = buffer.readStringFromTable(buffer.readUnsignedShort(stop + 2 + buf * 12 + 6));
    }
    return result;
  }

  public String getStopNote(int index, int buf) {
    String result = null;
    if ((index == 0) && (segments != null) && (segments[0] != null)) {
      result = segments[0].getSegmentField(buf, 2);
    } else if ((index == getItemCount() - 1) && (segments != null) && (segments[1] != null)) {
      result = segments[1].getSegmentField(buf, 2);
    } else {
      int stop = getRecordOffset(index);
      // The note's string index sits 8 bytes into the stop entry.
      result = buffer.readStringFromTable(buffer.readUnsignedShort(stop + 2 + buf * 12 + 8));
    }
    return result;
  }

  @Override
  public String getItemNameAt(int index, int buf) {
    String result = null;
    int info = getRecordField(index, 18);
    int offset = buffer.readInt(58);
    // Names follow the 2-byte count as 16-bit string indexes, one per buf.
    result = buffer.readStringFromTable(buffer.readUnsignedShort(offset + info + 2 + buf * 2 + 0));
    return result;
  }

  @Override
  public String getItemKey(int index) {
    String result = null;
    int itemstate = getItemState(index);
    // Only state 2 items carry a platform; the known platform word prefix is cut so "Gleis 4"
    // becomes "4", and other states get "---".
    if (itemstate == 2) {
      result = getRecordString(index, 12);
      if (result.startsWith("Gleis "))
        result = result.substring(6);
      else if (result.startsWith("Voie "))
        result = result.substring(5);
      else if (result.startsWith("Bin. "))
        result = result.substring(5);
      else if (result.startsWith("Per. "))
        result = result.substring(5);
      else if (result.startsWith("Pl. "))
        result = result.substring(4);
    } else
      result = "---";
    return result;
  }

  @Override
  public String getPlaceholder(int index) {
    String result = null;
    int itemstate = getItemState(index);
    if (itemstate == 2) {
      // Same prefix stripping as getItemKey, but applied to field 14; non-state-2 items fall back
      // to the inherited placeholder.
      result = getRecordString(index, 14);
      if (result.startsWith("Gleis "))
        result = result.substring(6);
      else if (result.startsWith("Voie "))
        result = result.substring(5);
      else if (result.startsWith("Bin. "))
        result = result.substring(5);
      else if (result.startsWith("Per. "))
        result = result.substring(5);
      else if (result.startsWith("Pl. "))
        result = result.substring(4);
    } else
      result = super.getPlaceholder(index);
    return result;
  }

  @Override
  public String getItemType(int index) {
    String result = null;
    int offset = getRecordField(index, 2);
    int addr = buffer.readInt(54);
    // Station entries are 14 bytes at readInt(54): a name index at 0, an int at 2 and two ints at
    // 6 and 10. Station 3, for example, starts at base+42.
    result = buffer.readStringFromTable(buffer.readUnsignedShort(offset * 14 + addr + 0));
    return result;
  }

  @Override
  public int[] getPath(int index) {
    int[] result = null;
    int offset = getRecordField(index, 2);
    int addr = buffer.readInt(54);
    result = new int[2];
    // Field 2 selects the station, and its two ints at +6 and +10 form the pair.
    result[0] = buffer.readInt(offset * 14 + addr + 6);
    result[1] = buffer.readInt(offset * 14 + addr + 10);
    return result;
  }

  @Override
  public int[] getRange(int index) {
    int[] result = null;
    // getRange, getItemCode and getPenalty read the station given by field 6 instead of field 2.
    int offset = getRecordField(index, 6);
    int addr = buffer.readInt(54);
    result = new int[2];
    result[0] = buffer.readInt(offset * 14 + addr + 6);
    result[1] = buffer.readInt(offset * 14 + addr + 10);
    return result;
  }

  @Override
  public int getWeight(int index) {
    int result = 0;
    int offset = getRecordField(index, 2);
    int addr = buffer.readInt(54);
    result = buffer.readInt(offset * 14 + addr + 2);
    return result;
  }

  @Override
  public String getItemCode(int index) {
    String result = null;
    int offset = getRecordField(index, 6);
    int addr = buffer.readInt(54);
    result = buffer.readStringFromTable(buffer.readUnsignedShort(offset * 14 + addr + 0));
    return result;
  }

  @Override
  public int getPenalty(int index) {
    int result = 0;
    int offset = getRecordField(index, 6);
    int addr = buffer.readInt(54);
    result = buffer.readInt(offset * 14 + addr + 2);
    return result;
  }

  @Override
  public String getItemName(int index) {
    // Only state 2 items have a parsed name; getItemText below normalizes the raw name whatever
    // the state.
    return (getItemState(index) == 2) ? parseKeyword(getRecordString(index, 10)) : null;
  }

  @Override
  public String getItemText(int index) {
    return normalizeKey(getRecordString(index, 10));
  }

  @Override
  public int getDuration() {
    // Header words at +6, +8 and +10 hold item count, row count and duration.
    return buffer.readUnsignedShort(74 + index * 12 + 10);
  }

  @Override
  public int getItemCount() {
    return buffer.readUnsignedShort(74 + index * 12 + 6);
  }

  @Override
  public int getRowCount() {
    return buffer.readUnsignedShort(74 + index * 12 + 8);
  }

  @Override
  public String toString() {
    return Localizer.formatTime(getItemTime(0)) + " " + getTrimmedText(0);
  }

  @Override
  public int hashCode() {
    return index;
  }

  @Override
  public boolean isEmpty() {
    return offset > 0;
  }

  @Override
  public int getTotal() {
    // Bits 16 to 23 of the section's first int hold the total, and 255 maps to -1.
    int total = (buffer.readInt(offset + 0) & 0xFF0000) >> 16;
    return (total == 255) ? -1 : total;
  }

  @Override
  public int getLimit() {
    // The low byte of the same int selects the limit: 1 gives 5, 2 or 4 give -2, and any other
    // value gives 0.
    int type = buffer.readInt(offset + 0) & 0xFF;
    int result = 0;
    switch (type) {
      case 1:
        result = 5;
        break;
      case 2:
        result = -2;
        break;
      case 4:
        result = -2;
        break;
    }
    return result;
  }

  public int getAlternativeState() {
    int result = 0;
    // Bits 8 to 15 select the state: 0x01 gives 2, 0x02 gives 1, and anything else gives 0.
    int direction = buffer.readInt(offset + 0) & 0xFF00;
    if (direction == 0x0100) {
      result = 2;
    } else if (direction == 0x0200) {
      result = 1;
    }
    return result;
  }

  public int getRealtimeSection() {
    int cpid = buffer.readUnsignedShort(offset + 4);
    // 65535 marks an absent value and becomes -1.
    return (cpid == 65535) ? -1 : cpid;
  }

  public int getRealtimeTime(int item, boolean start) {
    // Items occupy getBlockLength() bytes each after getBlockOffset(); the start time is at +0 and
    // the end time at +2, with 65535 meaning none.
    int result = buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * item + (start ? 0 : 2));
    return (result == 65535) ? -1 : result;
  }

  @Override
  public String getRealtimePlatform(int index, boolean id) {
    // The two platform string indexes sit at +4 and +6 of the item's block.
    String result = buffer.readStringFromTable(buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * index + (id ? 4 : 6)));
    return result;
  }

  public int getSubstopCount(int index) {
    // Substops exist only when getExtraCount() is positive, and their count is at +14 of the
    // item's block.
    return (buffer.getExtraCount() <= 0) ? 0 : buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * index + 14);
  }

  public int getSubstopValue(int index, int items, boolean limit, boolean tail) {
    // The item's block gives its first substop number at +12. Substop entries are getExtraCount()
    // bytes apart from getEndOffset(), and limit shifts the read by 12 bytes.
    int start = buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * index + 12);
    int entry = start + items;
    entry *= buffer.getExtraCount();
    entry += buffer.getEndOffset() + (limit ? 12 : 0);
    // For example, start=4, items=1 and a stride of 26 gives endOffset+130; the tail=false value
    // is 2 bytes further on.
    entry += (tail ? 0 : 2);
    int result = buffer.readUnsignedShort(entry);
    return (result == 65535) ? -1 : result;
  }

  public String getSubstopText(int index, int items, boolean limit, boolean tail) {
    int start = buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * index + 12);
    int entry = start + items;
    entry *= buffer.getExtraCount();
    entry += buffer.getEndOffset() + (limit ? 12 : 0);
    // Unlike the times, text uses +4 for the tail variant and +6 otherwise.
    entry += (tail ? 4 : 6);
    String result = buffer.readStringFromTable(buffer.readUnsignedShort(entry));
    return result;
  }

  private int getSubstopOffset(int index, int items) {
    int start = buffer.readUnsignedShort(offset + buffer.getBlockOffset() + buffer.getBlockLength() * index + 12);
    int entry = buffer.getEndOffset();
    entry += (start + items) * buffer.getExtraCount();
    // The word at +24 of a substop entry is a station number in the 14-byte station table.
    entry = buffer.readUnsignedShort(entry + 24);
    return entry;
  }

  public String getSubstopName(int index, int items) {
    int entry = getSubstopOffset(index, items);
    int addr = buffer.readInt(54);
    String result = buffer.readStringFromTable(buffer.readUnsignedShort(addr + entry * 14 + 0));
    return result;
  }

  public int getSubstopKey(int index, int items) {
    int entry = getSubstopOffset(index, items);
    int addr = buffer.readInt(54);
    int result = buffer.readInt(addr + entry * 14 + 2);
    return result;
  }

  public int[] getSubstopCoords(int index, int items) {
    int entry = getSubstopOffset(index, items);
    int addr = buffer.readInt(54);
    int[] result = new int[2];
    result[0] = buffer.readInt(addr + entry * 14 + 6);
    result[1] = buffer.readInt(addr + entry * 14 + 10);
    return result;
  }

  /**
   * A train has messages when its first item resolves to a non-zero level address.
   */
  public boolean hasMessages() {
    return getItemLevel(0) != 0;
  }

  @Override
  public String getItemUrl(int index) {
    // The description text is unescaped before it is returned.
    return XmlStreamParser.unescape(buffer.getDescriptionAt(index));
  }

  @Override
  public String getItemSymbol(int index) {
    String result = null;
    Hashtable attr = getAttributeTable(index);
    if (attr == null)
      result = buffer.getDescriptionAt(index);
    else {
      String src = buffer.getKeyName(index, true);
      // "---" is treated as no name.
      if (src.equals("---"))
        src = null;
      String dst = buffer.getKeyName(index, false);
      if (dst.equals("---"))
        dst = null;
      // Two different names give "desc (a - b)"; if the names are equal, or only one is present,
      // just that one name is shown in parentheses.
      if ((src != null) && (dst != null) && !src.equals(dst))
        result = buffer.getDescriptionAt(index) + " (" + src + " - " + dst + ")";
      else if (src != null)
        result = buffer.getDescriptionAt(index) + " (" + src + ")";
      else if (dst != null)
        result = buffer.getDescriptionAt(index) + " (" + dst + ")";
      else
        result = buffer.getDescriptionAt(index);
    }
    return result;
  }

  @Override
  public String getItemRef(int index) {
    return buffer.getShortNameAt(index);
  }

  @Override
  public String getItemInfo(int index) {
    return buffer.getStringAt(index);
  }

  public Hashtable getAttributeTable(int index) {
    return buffer.getAttributes(index);
  }

  @Override
  public int getItemLevel(int index) {
    int result = 0;
    int offset = buffer.getTableOffset();
    if (offset != 0) {
      // Item 0 looks up the record's entry in the table at getTableOffset(). Any other argument is
      // itself used as a buffer address and read 16 bytes in, so a returned level can be passed
      // back to follow the chain, and 0 ends it.
      int next = (index == 0) ? buffer.readUnsignedShort(offset + 2 + this.index * 2) : buffer.readUnsignedShort(index + 16);
      if (next != 0)
        result = offset + next;
    }
    return result;
  }

  protected ResourceReader getReader() {
    return buffer;
  }

  public void setSegment(RouteSegmentLoader segment, int index) {
    // Lazily allocates both slots; index 0 fills the first slot and any other value fills the
    // last.
    if (segments == null)
      segments = new RouteSegmentLoader[2];
    if (index == 0)
      segments[0] = segment;
    else
      segments[1] = segment;
  }

  public int getIndexValue() {
    return index;
  }

  public boolean hasReferenceTrain() {
    boolean result = false;
    for (int iloop = 0; iloop < getItemCount(); iloop++) {
      // Checks only reference entry 0 of each item.
      if (getRefTrainName(iloop, 0) != null) {
        result = true;
        break;
      }
    }
    return result;
  }

  public String getRefTrainName(int index, int number) {
    String result = null;
    Hashtable attrs = getAttributes(index);
    // A name is returned only when the entry's Type is "REPLACEMENT".
    if ((attrs != null) && "REPLACEMENT".equals(attrs.get("RefTrain." + number + ".Type")))
      result = (String) attrs.get("RefTrain." + number + ".Name");
    return result;
  }

  public String getReplacementFrom(int index, int number) {
    String result = null;
    Hashtable attrs = getAttributes(index);
    if ((attrs != null) && "REPLACEMENT".equals(attrs.get("RefTrain." + number + ".Type")))
      result = (String) attrs.get("RefTrain." + number + ".From");
    return result;
  }

  public String getReplacementTo(int index, int number) {
    String result = null;
    Hashtable attrs = getAttributes(index);
    if ((attrs != null) && "REPLACEMENT".equals(attrs.get("RefTrain." + number + ".Type")))
      result = (String) attrs.get("RefTrain." + number + ".To");
    return result;
  }

  @Override
  public boolean isHidden(int index) {
    // Only state 1 items can be hidden, and only when their Hide attribute is "1".
    if (getItemState(index) == 1) {
      Hashtable attr = getAttributes(index);
      if (attr != null) {
        String hide = (String) attr.get("Hide");
        if ((hide != null) && hide.equals("1"))
          return true;
      }
    }
    return false;
  }

  @Override
  public String getItemValue(int index) {
    String result = null;
    Hashtable attr = getAttributes(index);
    if (attr != null) {
      result = (String) attr.get("Icon");
    }
    return result;
  }

  public boolean hasLocalStopovers() {
    return buffer.getExtraCount() > 0;
  }

  public Vector getSubstopVector(int index) {
    Vector list = new Vector();
    for (int iloop = 0; iloop < getSubstopCount(index); iloop++) {
      // The two minute-difference columns stay empty whenever the limit variant of the time is -1.
      list.addElement(TrainInfoScreen.buildStopoverItem(getSubstopKey(index, iloop), getSubstopName(index, iloop), getSubstopValue(index, iloop, false, false),
              getSubstopValue(index, iloop, false, true), getSubstopValue(index, iloop, true, false) >= 0 ? "" + StringUtils
              .minutesBetween(getSubstopValue(index, iloop, true, false), getSubstopValue(index, iloop, false, false)) : "", getSubstopValue(index, iloop, true, true) >= 0 ? "" + StringUtils
              .minutesBetween(getSubstopValue(index, iloop, true, true), getSubstopValue(index, iloop, false, true)) : "", getSubstopText(index, iloop, false, true).trim(),
              getSubstopText(index, iloop, true, true).trim(), "", getWeight(index), getPenalty(index), this, index, false));
    }
    return list;
  }

  public Vector getSubstopList(int index) {
    Vector list = new Vector();
    for (int iloop = 0; iloop < getSubstopCount(index); iloop++) {
      list.addElement(getSubstopCoords(index, iloop));
    }
    return list;
  }

  @Override
  public String getAlias(int index) {
    String result = null;
    Hashtable attr = getAttributes(index);
    if (attr != null) {
      result = (String) attr.get("Operator");
    }
    return result;
  }

  @Override
  public String getDetail(int index) {
    String result = null;
    int iloop = 0;
    if (getAttributes(index) != null) {
      Hashtable table = getAttributes(index);
      // Joins ParallelTrain.0, .1 and so on until the first missing key, so two entries give "A,
      // B"; with none the result is null.
      while (table.get("ParallelTrain." + iloop) != null) {
        result = iloop == 0 ? "" : result + ", ";
        result += (String) table.get("ParallelTrain." + iloop);
        iloop++;
      }
    }
    return result;
  }

  @Override
  public String getServiceDays() {
    String result = null;
    Hashtable table = getAttributes(-1);
    if ((table != null) && table.containsKey("ServiceBits")) {
      String value = (String) table.get("ServiceBits");
      // Each hex digit expands to four bits MSB first, so "A3" gives "10100011". The string is
      // then cut to the number of days from begin to end inclusive.
      char[] chars = new char[value.length() * 4];
      for (int iloop = 0; iloop < value.length(); iloop++) {
        int digit = Integer.parseInt(String.valueOf(value.charAt(iloop)), 16);
        String rec = Integer.toBinaryString(digit);
        while (rec.length() < 4) rec = "0" + rec;
        for (int jloop = 3; jloop >= 0; jloop--) {
          chars[iloop * 4 + jloop] = rec.charAt(jloop);
        }
      }
      result = new String(chars).substring(0, Localizer.parseDate(this.getLabelFor(false)) - Localizer.parseDate(this.getLabelFor(true)) + 1);
    } else {
      StringBuffer tmp = new StringBuffer();
      // The loop runs from 0 to getSubCount()-getOffsetCount() inclusive, giving one character per
      // day from the day bitmap.
      for (int iloop = 0; iloop <= buffer.getSubCount() - buffer.getOffsetCount(); iloop++) {
        if (isActiveAt(iloop))
          tmp.append('1');
        else
          tmp.append('0');
      }
      result = tmp.toString();
    }
    return result;
  }

  @Override
  public String getLabelFor(boolean begin) {
    Hashtable map = buffer.getIndexMap();
    // The FPBegin and FPEnd labels are used only when both keys are present; otherwise the offset
    // and sub counts are formatted as dates.
    return ((map != null) && map.containsKey("FPBegin") && map.containsKey("FPEnd")) ? (begin ? (String) map.get("FPBegin") : (String) map.get("FPEnd")) : (begin ? de.talnolor.ui.Localizer.formatDate(
            de.talnolor.ui.Localizer.dayNumberToDate(buffer.getOffsetCount()), true) : de.talnolor.ui.Localizer.formatDate(de.talnolor.ui.Localizer.dayNumberToDate(buffer.getSubCount()), true));
  }

  @Override
  public String getNote(int index) {
    String result = null;
    int iloop = 0;
    if (hasLocalStopovers() && (getAttributes(index) != null)) {
      Hashtable table = getAttributes(index);
      while (table.get("NameChangeAt." + iloop) != null) {
        // NameChangeAt values are 1-based substop numbers, hence the -1. The first change uses
        // NAME_CHANGE1 with the current name, later ones append NAME_CHANGE2, and each adds ",\n"
        // plus NAME_CHANGE3 with the new name.
        result = (iloop == 0 ? Localizer.formatText("NAME_CHANGE1", new String[] {
                getTrimmedText(index),
                getSubstopName(index, Integer.parseInt((String) table.get("NameChangeAt." + iloop)) - 1) }) : (result + " " + Localizer.formatText(
                "NAME_CHANGE2", new String[] { getSubstopName(index, Integer.parseInt((String) table.get("NameChangeAt." + iloop)) - 1) }))) +
                ",\n" +
                Localizer.formatText(
                        "NAME_CHANGE3",
                        new String[] { (String) table.get("NameChangeTo." + iloop) });
        iloop++;
      }
    }
    return result;
  }

  public int getGisRoutingCode(int index) {
    Hashtable attr = getAttributes(index);
    if ((attr != null) && attr.containsKey("GisRoutingType")) {
      String type = (String) attr.get("GisRoutingType");
      // FOOT maps to 1, BIKE to 2, P+R and CAR both to 3, and any other or missing type to 0.
      if (type.equals("FOOT"))
        return 1;
      if (type.equals("BIKE"))
        return 2;
      if(type.equals("P+R"))
        return 3;
      if(type.equals("CAR"))
        return 3;
    }
    return 0;
  }

  @Override
  public String getSuffix(int index) {
    Hashtable attr = this.getAttributes(index);
    if (attr != null) {
      String number = (String) attr.get("Number");
      // A non-empty Number attribute wins; otherwise the inherited suffix is used.
      if ((number != null) && !number.equals(""))
        return number;
    }
    return super.getSuffix(index);
  }


}
