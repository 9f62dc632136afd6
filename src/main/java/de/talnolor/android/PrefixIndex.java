package de.talnolor.android;

import de.talnolor.main.Location2;

import java.util.ArrayList;

/**
 * List of prefix groups constituting a prefix index. The groups are
 * kept sorted by prefix; a group added under an already existing
 * prefix is merged into the existing one.
**/
class PrefixIndex extends ArrayList {
    final SuggestionAdapter owner;

    @Override
    public void add(int index, Object obj) {
        // The index argument is ignored. The position follows from the key order.
        insertGroup(index, (IndexEntry)obj);
    }

    @Override
    public boolean add(Object obj) {
        return addGroup((IndexEntry)obj);
    }

    PrefixIndex(SuggestionAdapter owner) {
        this.owner = owner;
    }

    public void addItem(String prefix, Location2 location, int kind) {
        // Null or blank prefixes are never indexed.
        if ((prefix != null) && (prefix.trim().length() != 0)) {
            IndexEntry newEntry = new IndexEntry(owner, prefix, location, kind);
            addGroup(newEntry);
        }
    }

    public ResultList findByPrefix(String prefix) {
        ResultList result = new ResultList(owner);

        prefix = prefix.trim();
        int prefixLen = prefix.length();

        if (prefixLen != 0) {
            for(int i = 0, len = size(); i < len; i++) {
                IndexEntry entry = (IndexEntry) get(i);
                String nextPrefix = entry.key;

                // Keys starting with prefix are contiguous in sorted order. Example: searching
                // "bah" in "bad","bah","bahn","bar" collects "bah" and "bahn", then stops at "bar"
                // because "bah" sorts before "bar".
                if (nextPrefix.startsWith(prefix)) {
                    result.addAll(entry.items);
                    // no break here, because with entries 'pre', 'pref' and 'prefix', all
                    // three should be found when searching for 'pre'

                } else if (prefix.compareTo(nextPrefix.substring(0, Math.min(nextPrefix.length(), prefixLen))) < 0) {
                    break;
                }
            }
        }

        return result;
    }

    public void insertGroup(int index, IndexEntry newEntry) {
        // groups are kept in sorted order at all times,
        // so insertion point has to be determined by the
        // actual values of the prefix.
        addGroup(newEntry);
    }

    /**
     * Linear search for the insertion point. An equal key merges the items through
     * ResultList.addAll, which merges by location. Always returns true.
     */
    public boolean addGroup(IndexEntry newEntry) {
        String newPrefix = newEntry.key;
        int groupCount = size();

        for(int i = 0; i < groupCount; i++) {
            IndexEntry entry = (IndexEntry) get(i);
            String prefix = entry.key;

            if (prefix.equals(newPrefix)) {
                entry.items.addAll(newEntry.items);
                return true;

            } else if (newPrefix.compareTo(prefix) < 0) {
                super.add(i, newEntry);
                return true;
            }
        }

        super.add(newEntry);
        return true;
    }
}
