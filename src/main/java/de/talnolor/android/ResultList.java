/*
 * Keeps a list of ResultItems with one item per equal location. add, addLocation and addAll go
 * through mergeAdd; on a match it ORs the new item's primary and category flags into the existing
 * item instead of adding it. insertLocation and addAllRaw write straight to ArrayList and skip
 * that merge.
 */
package de.talnolor.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import de.talnolor.main.Location2;

class ResultList extends ArrayList {
    final SuggestionAdapter owner;

    @Override
    public boolean add(Object obj) {
        return mergeAdd((ResultItem) obj);
    }

    ResultList(SuggestionAdapter owner) {
        this.owner = owner;
    }

    public void addLocation(Location2 location, int kind) {
        mergeAdd(new ResultItem(owner, location, kind));
    }

    /**
     * Removes items from the end until at most index remain. An index at or above size leaves the
     * list unchanged.
     */
    public void truncate(int index) {
        while(size() > index)
            remove(size() - 1);
    }

    public void insertLocation(int index, Location2 location, int kind) {
        super.add(index, new ResultItem(owner, location, kind));        
    }

    public ResultItem findByLocation(Location2 location) {
        for(int i = 0; i < size(); i++) {
            if  (((ResultItem)get(i)).location.equals(location)) {
                return (ResultItem)get(i);
            }
        }

        return null;
    }

    /**
     * Returns true only when a new entry is appended; a merge returns false. The lookup is a
     * linear scan using Location2.equals.
     */
    public boolean mergeAdd(ResultItem newItem) {
        boolean added = false;

        ResultItem oldItem = findByLocation(newItem.location);

        if (oldItem != null) {
            oldItem.primary |= newItem.primary;
            oldItem.isFavorite |= newItem.isFavorite;
            oldItem.isHistory |= newItem.isHistory;
            oldItem.isStored |= newItem.isStored;
            oldItem.isOnline |= newItem.isOnline;

        } else {
            added = super.add(newItem);
        }

        return added;
    }

    @Override
    public boolean addAll(Collection newGroup) {
        boolean added = false;

        // An empty list takes the whole group without merging, so duplicates within newGroup
        // itself remain. Otherwise each item is merged one by one and the result is always true.
        if (size() == 0) {
            added = addAllRaw(newGroup);

        } else {
            Iterator entries = newGroup.iterator();

            while(entries.hasNext()) {
                ResultItem entry = (ResultItem) entries.next();
                added = mergeAdd(entry);
            }

            added = true;
        }

        return added;
    }

    public boolean addAllRaw(Collection c) {
        return super.addAll(c);
    }
}
