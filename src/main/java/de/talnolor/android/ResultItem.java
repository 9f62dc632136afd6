/*
 * Holds one suggestion row: name, optional subtitle, icon and location. It also carries category
 * flags derived from an integer kind, plus a primary flag and a match position used for ranking.
 * ResultList.mergeAdd ORs the flags of duplicates into an existing item, and reset restores them
 * from kind.
 */
package de.talnolor.android;

import android.graphics.Bitmap;

import de.talnolor.main.Location2;

/**
 * Wrapper for Location2 objects. Provides an icon, a label, and
 * a 'type' flag identifying which category of data it belongs to
 * (history entry, favorite, search match).
**/
class ResultItem {
    final SuggestionAdapter owner;
    String name;
    String subtitle;
    Bitmap icon;
    Location2 location;
    boolean primary;
    boolean isHistory;
    boolean isFavorite;
    boolean isStored;
    boolean isOnline;
    int matchPosition;
    private int kind;

    public ResultItem(SuggestionAdapter owner, String name, String subtitle, Bitmap icon, Location2 location, int kind) {
        this.owner = owner;
        this.name = name;
        this.subtitle = subtitle;
        this.icon = icon;
        this.location = location;
        this.kind = kind;
        applyKind();
    }

    /**
     * Name and icon come from the location, the icon through owner.iconFor on the location's type;
     * the subtitle stays null.
     */
    public ResultItem(SuggestionAdapter owner, Location2 location, int kind) {
        this(owner, location.getName(), null, owner.iconFor(location.getType()), location, kind);
    }

    /**
     * Kind 0 sets history, 1 favorite, 2 online and 3 stored. Any other value leaves all four
     * false, so the item ranks 0 unless it is primary.
     */
    private void applyKind() {
        isHistory = false;
        isFavorite = false;
        isOnline = false;
        isStored = false;

        switch(kind) {
        case 0:
            isHistory = true;
            break;
        case 1:
            isFavorite = true;
            break;
        case 2:
            isOnline = true;
            break;
        case 3:
            isStored = true;
            break;
        }
    }

    public void reset() {
        applyKind();
        primary = false;
        matchPosition = 0;
    }

    /**
     * Primary returns 100, above every flag. The first true flag in the order history 4, online 3,
     * favorite 2, stored 1 decides the rank, so an item merged as both favorite and online ranks
     * 3.
     */
    public int getRank() {
        if (primary)
            return 100;

        else if (isHistory)
            return 4;

        else if (isOnline)
            return 3;

        else if (isFavorite)
            return 2;

        else if (isStored)
            return 1;

        else
            return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
