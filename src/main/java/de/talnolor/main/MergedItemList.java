/*
 * Merges up to three sources of TimedItemList entries into one indexed list: a JourneySpan
 * (secondary), the reader of a ChannelFeedManager (primary) and a ResultRequester (cache). The
 * offline flag and which sources are set decide which one serves loads and lookups. For timetable
 * type 1, getConnection and size build one combined index space: the secondary sections form a
 * block starting at startOffset, and indexes on either side of it come from the cache or else the
 * primary reader. For other types, one source serves at a time: the secondary when online,
 * otherwise the primary, otherwise the cache. loadEarlier and loadLater are synchronized and page
 * in 30 items for type 1 and 5 otherwise.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;
import de.talnolor.ui.ResultRequester;

public final class MergedItemList {
    /**
     * For type 1, the number of leading indexes served by the cache or primary reader before the
     * secondary block begins.
     */
    private int startOffset = 0;
    /**
     * For type 1, added to a fallback index after the secondary block so that fallback rows
     * already shown before the block are skipped.
     */
    private int endOffset = 0;
    
    private TalnolorDateTime selection = null;
    /**
     * When true, isReachable, setRange and non-type-1 lookups bypass the secondary source; type-1
     * lookups and size ignore it.
     */
    private boolean offlineMode = false;
    private boolean synced = false;
    
    private TripRequest timetable;
    private ChannelFeedManager primary;
    private JourneySpan secondary;
    private ResultRequester cache;
    
    public MergedItemList(TripRequest timetable, JourneySpan secondary, ChannelFeedManager primary, ResultRequester cache) {
        this.timetable = timetable;
        this.primary = primary;
        this.secondary = secondary;
        this.cache = cache;
    }
    
    public void setOffline(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
    
    public boolean isOffline() {
        return offlineMode;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isStored() {
        return synced;
    }

    public void setSecondary(JourneySpan secondary) {
        this.secondary = secondary;
    }
    
    public void setFeed(ChannelFeedManager primary) {
        this.primary = primary;
    }
        
    public ResourceReader getPrimaryView() {
       if (primary != null) {
          return primary.feed;
       }
       return null;
    }
    
    public ResourceReader getReader() {
       if (secondary != null) {
          return secondary.connection;
       }
       return null;
    }
    
    public TimedItemList getFootpath() {
        if (primary != null) {
           return primary.getReader().getCurrent();
        }
        return null;
    }
    
    /**
     * The first branch that applies wins: the secondary when online, the cache when offline,
     * otherwise the primary. Offline without a cache, or online without a secondary, falls through
     * to the primary, and the result is false if that is null too.
     */
    public boolean isReachable(TalnolorDateTime start) {
        boolean result = false;
        
        if (!offlineMode && secondary != null) {
            result = secondary.isWithin(start);
        } else if (offlineMode && cache != null) {
           result = cache.loadResults(start);
        } else if (primary != null) {
           result = primary.loadSource(start);
        }
        
        return result;
    }
    
    /**
     * Uses the same branch order as isReachable; in the secondary branch only start is checked and
     * end is ignored.
     */
    public boolean setRange(TalnolorDateTime start, TalnolorDateTime end) {
        boolean result = false;
        
        if (!offlineMode && secondary != null) {
            result = secondary.isWithin(start);
        } else if (offlineMode && cache != null) {
           result = cache.loadResultsWithFallback(start, end);
        } else if (primary != null) {
           result = primary.loadSourcePair(start, end);
        }
        
        return result;
    }
    
    /**
     * The cache is only asked whether earlier results exist; when it reports none or is absent,
     * the primary reader pages in more items. timetable must be non-null here.
     */
    public synchronized boolean loadEarlier() {
        boolean result = (cache != null && cache.hasEarlierResults());
        if (!result && primary != null) result = primary.getReader().loadEarlier(timetable.getType() == 1 ? 30 : 5);
        return result;
    }
    
    public synchronized boolean loadLater() {
        boolean result = (cache != null && cache.hasLaterResults());
        if (!result && primary != null) result = primary.getReader().loadLater(timetable.getType() == 1 ? 30 : 5);
        return result;
    }
    
    /**
     * Returns the first index whose day is later than the selection's day, or the same day with a
     * first item time at or after the selection's hhmm time. Example: selection day 5 at 0830,
     * rows (5, 0815) and (5, 0845) give 1. Type 2, or no match, gives 0.
     */
    public int findIndexAfter(TalnolorDateTime selection) {
        int index = 0;
        if (timetable.getType() != 2) {
            int day = Localizer.dateToDayNumber(selection);
            int time = Localizer.toHhmm(selection);
            for (int i = 0; i < size(); i++) {
                int offset = getConnection(i).getDay();
                if (offset > day || offset == day && getConnection(i).getItemTime(0) >= time) {
                   index = i;
                   break;
                }
            }
        }
        return index;
    }

    /**
     * Type 1 example with startOffset 2, endOffset 2 and 3 secondary sections: indexes 0–1 come
     * from the fallback at the same index, 2–4 map to secondary sections 0–2, and index 5 maps to
     * fallback index 2 + 5 − (2 + 3) = 2.
     */
    public TimedItemList getConnection(int index) {
        if (timetable.getType() == 1) {
            if (secondary != null && index >= startOffset) {
               // With neither a primary nor a cache, the offset is not applied and the index goes
               // straight to the secondary.
               if (primary != null || cache != null) {
                  if (index < startOffset + secondary.getSectionCount()) {
                      
                      return secondary.getSection(index - startOffset);
                  } else {
                      if (cache != null) {
                          return cache.createSectionList(endOffset + index - (startOffset + secondary.getSectionCount()));
                      } else {
                          return primary.getReader().getItem(endOffset + index - (startOffset + secondary.getSectionCount()));
                      }
                  }
               }
               return secondary.getSection(index);
            }
            // Below startOffset, or with no secondary, the cache is preferred over the primary
            // reader.
            if (cache != null) {
                return cache.createSectionList(index);
            } else {
                return primary.getReader().getItem(index);
            }
        } else if (!offlineMode && secondary != null) {
            return secondary.getSection(index);
        } else if (primary != null) {
            return primary.getReader().getItem(index);
        } else {
            return cache.createSectionList(index);
        }
        
    }
    
    public int size() {
        int count = 0;
        // Type 1 adds the cache count (or else the primary count) and the secondary count,
        // matching the ranges in getConnection.
        if (timetable.getType() == 1) {
           if (cache != null) {
              count = startOffset + (cache.getResultCount() - endOffset);
           } else if (primary != null && primary.getReader() != null) {
              count += startOffset + (primary.getReader().getCount() - endOffset);
           }
           if (secondary != null) {
              count += secondary.getSectionCount();
           }
        } else if (!offlineMode && secondary != null) {
            count = secondary.getSectionCount();
        } else if (primary != null) {
            count = primary.getReader().getCount();
        } else if (cache != null) {
            count = cache.getResultCount();
        }
        return count;
    }
    
    public TripRequest getTimetable() {
        return timetable;
    }

    // An empty product string means no product choice
    public boolean hasProducts() {
        return !timetable.getProducts().equals("");
    }
    
    // Finds the primary record whose first (forward) or last section matches the given secondary record
    public TrainRecord findMatching(TrainRecord original, boolean forward) {
        TrainRecord connID = null;
        if (original.getReader() == getReader()) {
            if (primary != null && primary.getReader() != null) {
                int target = 0;
                if (forward) {
                    if (original.getItemState(0) != 1) {
                        return null;
                    }
                    target = original.getPenalty(0);
                } else {
                    int i = original.getItemCount() - 1;
                    if (original.getItemState(i) != 1) {
                        return null;
                    }
                    target = original.getWeight(i);
                }
                // Loads the primary source for the original's day and first item time before
                // scanning, so the reader holds the candidates for that date.
                primary.loadSource(Localizer.toDateTime(original.getDay(), original.getItemTime(0)));
                int max = primary.getReader().getCount();
                for (int i = 0; i < max; i++) {
                    // Each primary item is cast to TrainRecord. The first one whose end item has
                    // state 1 and the same target value is returned.
                    connID = (TrainRecord) primary.getReader().getItem(i);
                    if (forward) {
                        if (connID.getItemState(0) == 1 && target == 
                            connID.getPenalty(0)) return connID;
                    } else {
                        int j = connID.getItemCount() - 1;
                        if (connID.getItemState(j) == 1 && target == 
                            connID.getWeight(j)) return connID;
                    }
                }
            }
       }
       return null;
    }
        
    public boolean hasSecondary() {
        return secondary != null;
    }
    
    public boolean hasCache() {
        return cache != null;
    }

    /**
     * Null when there is no secondary source.
     */
    public TalnolorDateTime getSotCalcTime() {
        return secondary != null ? secondary.getCalcTime() : null;
    }
}
