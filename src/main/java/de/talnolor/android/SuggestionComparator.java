/*
 * Sorts result items by rank, highest first. Ties are broken by earlier matchPosition, then by
 * name ignoring case.
 */
package de.talnolor.android;

import java.util.Comparator;

class SuggestionComparator implements Comparator {
	final SuggestionAdapter adapter;

	SuggestionComparator(SuggestionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		ResultItem item1 = (ResultItem) obj1;
		ResultItem item2 = (ResultItem) obj2;
		return compareItems(item1, item2);
	}

	public int compareItems(ResultItem item1, ResultItem item2) {
		int rank1 = item1.getRank();
		int rank2 = item2.getRank();
		// The operands are reversed so that higher ranks come first. For ranks 5 and 2 the result
		// is 2 - 5 = -3, so item1 sorts ahead.
		int rankDiff = rank2 - rank1;
		if (rankDiff == 0) {
			rankDiff = item1.matchPosition - item2.matchPosition;
		}
		if (rankDiff == 0) {
			rankDiff = item1.name.compareToIgnoreCase(item2.name);
		}
		return rankDiff;
	}

}
