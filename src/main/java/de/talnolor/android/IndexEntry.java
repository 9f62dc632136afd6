/*
 * Pairs a prefix key with a ResultList that starts with one entry: either a given ResultItem or a
 * new item built from a location and kind. The list shares the entry's owner adapter.
 */
package de.talnolor.android;

import de.talnolor.main.Location2;

class IndexEntry {
    final SuggestionAdapter owner;
    String key;
    ResultList items;

    public IndexEntry(SuggestionAdapter owner, String prefix, ResultItem item) {
        this.owner = owner;
        this.key = prefix;

        ResultList items = new ResultList(owner);
        items.mergeAdd(item);
        this.items = items;
    }

    public IndexEntry(SuggestionAdapter owner, String prefix, Location2 location, int kind) {
        this.owner = owner;
        this.key = prefix;

        ResultList items = new ResultList(owner);
        items.addLocation(location, kind);
        this.items = items;
    }
}
