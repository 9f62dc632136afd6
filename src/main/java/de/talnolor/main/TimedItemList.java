/*
 * Abstract base for a list of indexed items, each with text, name, state and time, plus a day
 * offset. Subclasses supply the per-item data through the abstract getters, and this class derives
 * products, suffixes, ticket ranges and a checksum from them. It also keeps per-item caches of
 * stopovers, stops, extras, times, flags and gaps. Each cache is allocated at first use with
 * getItemCount slots. setSections records the current day, and hasItems clears the section caches
 * once the day no longer matches.
 */
package de.talnolor.main;

import java.util.Vector;

public abstract class TimedItemList {
    /**
     * Compared with the selection day in findIndexAfter, and counted as 1440 minutes per day in
     * getChecksum.
     */
    protected int dayOffset = 0;
    
    public int getDay() { return dayOffset; }

    public void setIndex(int dayOffset) { this.dayOffset = dayOffset; }
        
    public abstract String getItemText(int index);
    
    public abstract String getItemName(int index);
    
    public abstract String getItemKey(int index);
   
    public abstract String getItemNameAt(int index, int sequence);
    
    public abstract int getItemState(int index);
    
    public String getItemUrl(int index) { return null; }

    public String getItemInfo(int index) { return ""; }
    
    public abstract String getItemType(int index);
    
    public int getArrivalTime(int index) { return -1; }
    
    public abstract int getItemLevel(int index);
    
    public abstract String getRealtimePlatform(int index, boolean isConnected);
    
    public abstract String getItemCode(int index);

    public abstract String getItemValue(int index);
           
    public abstract String getItemSymbol(int index);

    public boolean isHidden(int index) {
        return false;
    }
    
    public abstract String getItemRef(int index);
 	
	public abstract String getItemId(int index);
	
	public abstract int getItemTime(int index);
    
	public abstract int getItemSpan(int index);
	
	public String getPlaceholder(int index) {
	    return "---";
	}

    public String getNullLabel() {
        return "---";
    }

    public String getAlias(int index) {
        return null;
    }
 
    public String getRemark(int index) {
        return null;
    }
    
    public String getDetail(int index) {
        return null;
    }
    
    public String getNote(int index) { return null; }
    
	public String getServiceDays() {
	    return null;
	}
	
    /**
     * Joins the non-null item names with single spaces; returns an empty string when no item has a
     * name.
     */
    public String getProducts() {
       StringBuffer str = new StringBuffer("");
       for (int i = 0; i < getItemCount(); i++) {
           String n = getItemName(i);
           if (n != null) {
               str.append(" ").append(n);
           }
       }
       return str.toString().trim();
    }
    
    public String getLabelFor(boolean detailed) {
        return null;
    }

    /**
     * Assumes the item text starts with its name. Example: name "ICE" and text "ICE 578 " give
     * "578".
     */
    public String getSuffix(int index) {
        String n = getItemName(index);
        String x = getItemText(index).substring(n.length()).trim();
        return x;
    }
    
	public abstract int getItemCount();
	
	public abstract boolean isEmpty();
	
	public int getRowCount() {
	    return 0;
	}
	
    public abstract String getTitleText();
    
    public String getDisplayText(int index) {
        return getTrimmedText(index);
    }

    // Returns the leading run of letters, '-' and characters above U+00C0 after the first '#'
    protected String parseKeyword(String s) {
       // Without a '#', indexOf returns -1 and the whole trimmed string is scanned. Example: " foo
       // #Bahn-Hof 12" yields "Bahn-Hof"; case is kept because the lowercase form is used only for
       // the test.
       int i = s.trim().indexOf('#');
       s = s.trim().substring(i + 1);
       i = 0;
       while (i < s.length()) {
           char c = Character.toLowerCase(s.charAt(i));
           if ((c >= 'a' && c <= 'z') || c == '-' || c > '\u00c0') {
               i++;
           } else {
               break;
           }
       }
       String key = s.substring(0, i);
       return key;
    }
    
    /**
     * Cuts at the first '#' and pads with spaces to at least 8 characters; longer strings are kept
     * whole. Example: "RE#7" becomes "RE" followed by six spaces.
     */
    public static String normalizeKey(String s) {
       int i = s.indexOf('#');
       if (i != -1) {
          s = s.substring(0, i);
       }       
       StringBuffer sb = new StringBuffer(s);
       while (sb.length() < 8) {
           sb.append(" ");
       }
       return sb.toString();
    }
    
    public String getTrimmedText(int index) {
        StringBuffer sb = new StringBuffer(getItemText(index));
        // Deletes one space of the first double space on each pass until none is left, so every
        // run collapses to one space; "a   b " becomes "a b".
        while (sb.toString().indexOf("  ") != -1) {
           int i = sb.toString().indexOf("  ");
           sb.deleteCharAt(i);
        }
        return sb.toString().trim();
    }
    
    /**
     * Each slot belongs to the item at that index: its stopovers, stops and extras, its times row
     * {start, extras end}, its stopover start (flags) and end (gaps), and the day at which the
     * sections were stored.
     */
    private Vector[] sectionList;
    private Vector[] stops;
    private Vector[] extras;
    private int[][] times;
    private int[] flags;
    private int[] gaps;
    private int savedDayOffset;

    /**
     * The arrays are sized on the first call from the item count at that moment, and the day is
     * recorded then; index must be below that count.
     */
    public void setSections(Vector sectionList, Vector stops, int index) {
       if (this.sectionList == null) {
           savedDayOffset = getDay();
           this.sectionList = new Vector[getItemCount()];
           this.stops = new Vector[getItemCount()];
       }
       this.sectionList[index] = sectionList;
       this.stops[index] = stops;
    }

    public Vector getStops(int index) {
        return stops == null ? null : stops[index];
    }

    public Vector getExtras(int index) {
        return extras == null ? null : extras[index];
    }
    
    public int getStartTime(int position) {
        return times != null && times[position] != null ? times[position][0] : -1;
    }
    
    public int getExtrasEnd(int position) {
        return times != null && times[position] != null ? times[position][1] : -1;
    }

    // The last element of extras holds the start/end times and is taken off the vector
    public void setTimes(Vector extras, int index) {
        if (this.extras == null) {
            this.extras = new Vector[getItemCount()];
        } 
        if (this.times == null) {
            // Every row starts as {0, 0}. After any setTimes call, getStartTime and getExtrasEnd
            // return 0 rather than -1 for items never set.
            this.times = new int[getItemCount()][2];        
        }
        if (extras == null) {
            return;
        }
        // The caller's vector is changed: its last element, an int[], is removed and becomes the
        // times row for index.
        times[index] = (int[]) extras.remove(extras.size() - 1);
        this.extras[index] = extras;
    }
    
    public void setFlag(int bits, int index) {
       if (flags == null) {
           flags = new int[getItemCount()];
       }
       flags[index] = bits;
    }
    
    /**
     * Returns -1 for a state-2 item without loaded stopovers. Otherwise it returns the stored flag
     * value, or 0 if no flag has been set for any item.
     */
    public int getStopoverStart(int index) {
       if (getItemState(index) == 2 && !hasItems(index)) {
           return -1;
       }
       return flags == null ? 0 : flags[index];
    }
    
    public void setGap(int pos, int index) {
       if (gaps == null) {
           gaps = new int[getItemCount()];
       }
       gaps[index] = pos;
    }
    
    /**
     * Returns -1 for a state-2 item without loaded stopovers. Otherwise it returns the stored gap,
     * or the last index of the item's stopover vector if no gap has been set for any item.
     */
    public int getStopoverEnd(int index) {
       if (getItemState(index) == 2 && !hasItems(index)) {
           return -1;
       }
       return gaps == null ? sectionList[index].size() - 1 : gaps[index];
    }

    public Vector getStopovers(int index) {
        return sectionList == null ? null : sectionList[index];
    }

    /**
     * True only when the section array exists and every state-2 item has a non-empty stopover
     * vector. Because hasItems may reset, a changed day makes this false.
     */
    public boolean hasStopovers() {
        boolean isValid = false;
        if (sectionList != null) {
            isValid = true;
            for (int i = 0; i < sectionList.length; i++) {
                if (getItemState(i) == 2 && !hasItems(i)) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    public boolean hasItems(int index) {
        boolean itemsFound = false;
        // After reset, savedDayOffset is -1, so this branch keeps returning false until
        // setSections stores sections again.
        if (savedDayOffset != getDay()) {
            reset();
        } else if (sectionList != null && sectionList[index] != null && sectionList[index].size() != 0) {
            itemsFound = true;
        }
        return itemsFound;
    }
    
    /**
     * extras and times are kept; only the stopover, stop, flag and gap caches and the recorded day
     * are cleared.
     */
    public void reset() {
       stops = null;
       sectionList = null;
       flags = null;
       gaps = null;
       savedDayOffset = -1;
    }

    public int getBaseIndex() { return 0; }
    
    public int getDuration() { return -1; }
    
    public int getSectionDuration(int index) {
        return -1;
    }
    
    public String getHeader(int index) { return null; }
    
    /**
     * Counts the items with state 2, the train sections.
     */
    public int getTrainCount() {
       int count = 0;
       for (int i = 0; i < getItemCount(); i++) {
           if (getItemState(i) == 2) {
               count++;
           }
       }
       return count;
    }
    
    /**
     * Finds the first and last index whose state is not 1. Example: states [1,2,1,2,1] give {1,3}.
     * Returns null when the list is empty or every item has state 1.
     */
    public int[] getTicketSections() {
       int start = -1;
       int end = -1;
       for (int i = 0; i < getItemCount(); i++) {
           if (getItemState(i) != 1) {
               start = i;
               break;
           }
       }
       for (int i = getItemCount() - 1; i >= 0; i--) {
           if (getItemState(i) != 1) {
               end = i;
               break;
           }
       }
       if (start != -1 && end != -1) {
           return new int[] { start, end };
       } else {
           return null;
       }
    }
    
    public int[] getPath(int index) { return null; }
    public int getPriority(int index) { return 0; }
    public int[] getRange(int index) { return null; }
    public int getRouteSegmentCount(int index) { return 0; }
    public abstract int getLimit();
    public int getTotal() { return 0; }
    public int getWeight(int index) { return 0; }
    public int getPenalty(int index) { return 0; }
    
	/**
	 * Flags 0: both the day offset and the item texts go into the hash.
	 */
	public String getRawChecksum() {
       return getChecksum(0);
    }
    
    // Hashes times, indices and (unless bit 2 is set) names of the state-2 items; bit 1 ignores the day offset
    public String getChecksum(int flags) {
        String code = "";
        long merge = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemState(i) == 2) {
                int offset = dayOffset;
                if ((flags & 1) == 1) {
                    offset = 0;
                }
                int t = getItemTime(i);                
                // Converts hhmm to minutes and adds whole days, e.g. 0830 on offset 1 gives 510 +
                // 1440 = 1950.
                merge += 60 * (t / 100) + t % 100 + (offset * 60 * 24);
                // The default arrival time of -1 gives m = −1 plus the day minutes.
                int q = getArrivalTime(i);
                int m = 60 * (q / 100) + q % 100 + (offset * 60 * 24);
                // Swaps the two 16-bit halves of the low 32 bits and then adds the arrival
                // minutes. Bits above 32 are dropped here.
                merge = ((merge & 0xFFFFL) << 16) + ((merge & 0xFFFF0000L) >> 16) + m;
                // Swaps the bytes within each 16-bit half.
                merge = ((merge & 0xFFL) << 8) + ((merge & 0xFF000000L) >> 8) +
                    ((merge & 0xFF0000L) << 8) + ((merge & 0xFF00L) >> 8);
                merge += getWeight(i);
                merge += getPenalty(i);
                if ((flags & 2) == 0) {
                    String s = getDisplayText(i);
                    int z = 1;
                    // Adds each non-space character weighted 1, 2, 3 and so on, so the order of
                    // the characters changes the sum.
                    for (int j = 0; j < s.length(); j++) {
                        if (s.charAt(j) != ' ') {
                            merge += z * s.charAt(j);
                            z++;
                        }
                    }
                }
            }            
        }
        // Keeps the low 32 bits as 8 uppercase hex digits, zero-padded, with "_3" appended; 0x1A2B
        // gives "00001A2B_3".
        String h = Integer.toHexString((int) (merge & 0xFFFFFFFFL));
        code = "00000000".substring(0, 8 - h.length()) + h;
        code = code.toUpperCase();
        return code + "_" + 3;
    }
}
