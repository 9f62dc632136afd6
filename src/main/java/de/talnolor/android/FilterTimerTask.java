package de.talnolor.android;

import java.util.TimerTask;

/**
 * Class to execute delayed filtering
 */
class FilterTimerTask extends TimerTask {
	final DelayedAutoCompleteTextView view;

	FilterTimerTask(DelayedAutoCompleteTextView view) {
		this.view = view;
	}

	/** Called when task timer elapsed */
	@Override
	public void run() {
		// Filters only when the text reaches the threshold, then cancels its own single-use Timer.
		if (view.getText().length() >= view.getThreshold()) { // trigger filter
			view.performFiltering(view.getText(), 0);
		}
		view.filterTimer.cancel(); // remove timer
	}
}
