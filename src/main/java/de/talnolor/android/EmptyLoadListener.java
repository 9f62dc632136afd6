/*
 * Load callback that does nothing, so a finished search starts no follow-up.
 */
package de.talnolor.android;

class EmptyLoadListener implements LoadCallback {
	final SuggestionAdapter adapter;

	EmptyLoadListener(SuggestionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onLoaded() {

	}

}
