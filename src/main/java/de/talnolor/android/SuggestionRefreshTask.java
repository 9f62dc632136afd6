/*
 * Runs one second after scheduleRefresh: it loads suggestions without forcing, then cancels the
 * adapter's timer.
 */
package de.talnolor.android;

import java.util.TimerTask;

class SuggestionRefreshTask extends TimerTask {
	final SuggestionAdapter adapter;

	SuggestionRefreshTask(SuggestionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		adapter.loadSuggestions(false);
		adapter.timer.cancel();
	}
}
