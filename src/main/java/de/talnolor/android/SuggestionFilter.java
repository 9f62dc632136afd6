/*
 * Computes the suggestion list on the Filter worker thread and copies it into the adapter's items
 * on the UI thread. performFiltering uses one of three sources: the visible stored results for
 * empty input, the adapter's current items when the same text is filtered again, or a fresh search
 * over two prefix indexes and offline data. The list it returns is never empty. It reads and
 * writes filterText, extraText, sourceText, filteredItems and the indexes shared with
 * SuggestionAdapter, and here only filteredItems is locked.
 */
package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.ui.OfflinePlanManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 *  Filter used by SuggestionAdapter to build the list of suggestions
 *  for the entered text.
**/
class SuggestionFilter extends Filter {
    final SuggestionAdapter owner;
    /**
     * Set true by a caller to force a fresh search for unchanged text; it is cleared after every
     * filtering pass.
     */
    private boolean skipCache;

    SuggestionFilter(SuggestionAdapter owner) {
        this.owner = owner;
    }

    @Override
    protected FilterResults performFiltering(CharSequence input) {
        owner.updateOnlineState();

        FilterResults results = new FilterResults();
        ResultList items;

        if ((input == null) || (input.toString().trim().length() == 0)) {
            items = collectVisibleItems();
            owner.filterText = "";

        }
        // if we're searching the same text again, and if we already have
        // results from an asynchronous search running in the background,
        // reuse that
        else if (!skipCache && input.toString().trim().equalsIgnoreCase(owner.filterText)
                && ((owner.sourceText != null && owner.sourceText.equals(owner.extraText))
                        || (owner.sourceText == null))) {
            // Reuse applies when the trimmed input equals filterText ignoring case, and either the
            // asynchronous results were already merged for that text (sourceText equals extraText)
            // or sourceText is null.
            items = owner.items;

        } else {
            items = searchItems(input);
        }

        // always display one (fake) item to indicate an empty result
        if (items.isEmpty()) {
            // The shared locationResults list is replaced by a new one, so the placeholder item
            // with an empty-named location never enters the stored results. Other lists receive
            // the placeholder directly.
            if (items == owner.locationResults) {
                items = new ResultList(owner);
            }
            items.mergeAdd(new ResultItem(owner, new Location2(""), 0));
        }

        results.values = items;
        results.count  = items.size();

        setSkipCache(false);
        return results;
    }

    private ResultList collectVisibleItems() {
        ResultList items;

        // In offline mode, or with a type restriction, each stored result that passes
        // isLocationAllowed is merged into a new list. Otherwise the shared locationResults list
        // itself is returned, not a copy.
        if (Talnolor.isRmsOfflineMode() || owner.types != null) {
            items = new ResultList(owner);
            int count = owner.locationResults.size();

            for(int i = 0; i < count; i++) {
                ResultItem entry = (ResultItem) owner.locationResults.get(i);
                if (owner.isLocationAllowed(entry.location)) {
                    items.mergeAdd(entry);
                }
            }
        } else {
            items = owner.locationResults;
        }

        return items;
    }

    private ResultList searchItems(CharSequence input) {
        ResultList items = new ResultList(owner);

        // Resetting every item in both indexes clears the primary flags and match positions left
        // from the previous search.
        resetGroups(owner.index);
        resetGroups(owner.currentIndex);

        owner.filterText = input.toString().trim();
        String filterText = owner.filterText.toLowerCase();

        if (owner.isIncludeNearby() && input.length() >= 1) {
            owner.scheduleRefresh();
        }

        addPrefixMatches(owner.index, items, filterText);
        if (owner.isTypeAllowed(2)) {
            addPrefixMatches(owner.currentIndex, items, filterText);
        }

        addWebSuggestions(owner.filterText, items);

        // Sorting by the adapter's comparator and truncating to 4 keeps the four best local and
        // offline matches. Asynchronous results are added afterwards and do not count against that
        // limit.
        Collections.sort(items, owner.comparator);
        items.truncate(4);

        // preserve results from the asynchronous request if they belong to the current filterText.
        if (!Talnolor.isRmsOfflineMode() && owner.filterText.equals(owner.sourceText)) {
            // extraText is recorded only when filteredItems is actually merged. That is what lets
            // the reuse test in performFiltering accept a later identical filter.
            synchronized (owner.filteredItems) {
                items.addAll(owner.filteredItems);

                // record which text filteredItems belongs to.
                owner.extraText = owner.sourceText;
            }
        }

        return items;
    }

    private void resetGroups(PrefixIndex index) {
        int groupCount = index.size();

        for(int i = 0; i < groupCount; i++) {
            IndexEntry group = (IndexEntry) index.get(i);
            ResultList items = group.items;
            int itemCount = items.size();

            for(int j = 0; j < itemCount; j++) {
                ResultItem item = (ResultItem) items.get(j);
                item.reset();
            }
        }
    }

    private void addWebSuggestions(String searchName, ResultList items) {
        if (Talnolor.useOfflineData()) {
            Location2 request = new Location2(searchName.toString());
            // Every offline result becomes an online-kind item whose matchPosition is its position
            // in the result vector. When the vector holds exactly one location, that item is
            // marked primary and ranks 100.
            Vector results = OfflinePlanManager.searchLocations(request, 0, true, 2);

            int count = results.size();

            for(int i = 0; i < count; i++) {
                Location2 location =  (Location2) results.get(i);

                if (owner.isLocationAllowed(location)) {
                    ResultItem item = new ResultItem(owner, location, 2);
                    if (count == 1)
                        item.primary = true;

                    item.isOnline = true;
                    item.matchPosition = i;
                    items.mergeAdd(item);
                }
            }
        }
    }

    private void addPrefixMatches(PrefixIndex index, ResultList items, String filterText) {
        // The text is split on non-word characters and each word is looked up separately; e.g.
        // "main st" gives "main" and "st". An empty word, as produced by a leading separator,
        // finds nothing because findByPrefix ignores empty prefixes.
        String[] filterWords = filterText.split("\\W");
        int wordCount = filterWords.length;
        ArrayList filteredGroups = new ArrayList();

        for(int i = 0; i < wordCount; i++) {
            String prefix = filterWords[i].trim().toLowerCase();
            ResultList group = index.findByPrefix(prefix);

            for(int j = 0, len = group.size(); j < len; j++) {
                ResultItem wrapper = (ResultItem) group.get(j);
                String haystack = wrapper.name + (wrapper.subtitle != null ? wrapper.subtitle : "");
                haystack = haystack.toLowerCase();

                // matchPosition is the first index of the word in name plus subtitle, lower-cased;
                // e.g. "st" in "main station" gives 5. An absent word gives 100.
                int match = haystack.indexOf(prefix);
                if (match == -1)
                    match = 100;

                wrapper.matchPosition = match;
            }

            filteredGroups.add(group);
        }

        // Each word's group is collected, and owner.filterGroups decides from them and the full
        // text what is added.
        items.addAll(owner.filterGroups(filteredGroups, filterText));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // filtering might make no changes to the list.
        // in that case, do not refresh the view to avoid flicker.
        // A result that arrives after a pick has released the adapter (clearReferences) has no
        // list left to show in.
        if (owner.items == null) {
            return;
        }
        // If the result is the adapter's own items list, nothing changed, so clearing is skipped.
        // Clearing would empty the very list about to be shown.
        if (results == null || results.values != owner.items) {
            owner.items.clear();

            // A null or empty result invalidates the view. Results from performFiltering always
            // hold at least one item.
            if ((results != null) && (results.count > 0)) {
                ResultList newItems = (ResultList) results.values;
                owner.items.addAllRaw(newItems);

                owner.notifyDataSetChanged();
            } else {
                owner.notifyDataSetInvalidated();
            }
        }
    }

    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }
}
