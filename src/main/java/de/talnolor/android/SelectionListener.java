/*
 * Called by SuggestionAdapter.setState only when the selected index actually changes.
 */
package de.talnolor.android;

public interface SelectionListener {
	public void onSelectionChanged(int selectedIndex);
}
