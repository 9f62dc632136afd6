/*
 * Restarts a one-shot delay on every edit so the owning DelayedAutoCompleteTextView filters only
 * once typing pauses, sharing its filterTimer, filterEnabled and delayMillis fields and scheduling
 * a FilterTimerTask.
 */
package de.talnolor.android;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class FilterTextWatcher implements TextWatcher {
	final DelayedAutoCompleteTextView view;

	FilterTextWatcher(DelayedAutoCompleteTextView view) {
		this.view = view;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// don't filter on completion !
		if (view.isPerformingCompletion())
			return;

		// Cancelling first leaves at most one pending filter per view, and none at all when
		// filtering is disabled.
		if (view.filterTimer != null) { // reset timer
			view.filterTimer.cancel();
		}

		if (view.filterEnabled) { // schedule new timer
			view.filterTimer = new Timer();
			view.filterTimer.schedule(new FilterTimerTask(view),
					view.delayMillis);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// NOP
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// NOP
	}
}
