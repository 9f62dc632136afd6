/*
 * When the current search finishes, starts a fresh SearchTask for the adapter's latest filter text
 * on a new thread.
 */
package de.talnolor.android;

class ReloadLoadListener implements LoadCallback {
	final SuggestionAdapter adapter;

	ReloadLoadListener(SuggestionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onLoaded() {
		adapter.suggestionLoader = new SearchTask(adapter, adapter.filterText);
		new Thread(adapter.suggestionLoader).start();
	}

}
