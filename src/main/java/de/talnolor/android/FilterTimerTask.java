package de.talnolor.android;

import android.os.Looper;

import java.util.TimerTask;

/**
 * Class to execute delayed filtering
 */
class FilterTimerTask extends TimerTask {
	final DelayedAutoCompleteTextView view;

	FilterTimerTask(DelayedAutoCompleteTextView view) {
		this.view = view;
	}

	/**
	 * Called when task timer elapsed: cancels its own single-use Timer and hands itself to the UI
	 * thread, which owns the text; there it filters when the text reaches the threshold.
	 */
	@Override
	public void run() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			view.filterTimer.cancel(); // remove timer
			view.post(this);
			return;
		}
		if (view.getText().length() >= view.getThreshold()) { // trigger filter
			view.performFiltering(view.getText(), 0);
		}
	}
}
