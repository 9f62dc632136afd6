package de.talnolor.android;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.Timer;

/**
 * Special AutoCompleteTextView which can implement a delay in filtering.
 */
public class DelayedAutoCompleteTextView extends AutoCompleteTextView {
	// Constructor ------------------------------------------------------------
	/** Constructor, simply adds watcher */
	public DelayedAutoCompleteTextView(Context context) {
		super(context);
		// The watcher field initialiser runs before the constructor body, so watcher is already
		// set when it is registered here.
		addTextChangedListener(watcher);
	}

	// Filtering --------------------------------------------------------------
	/** Never filters by itself, filtering is started by the delay timer */
	@Override
	public boolean enoughToFilter() {
		// Returning false stops the built-in filtering on every keystroke. Filtering then starts
		// only from FilterTimerTask.
		return false;
	}

	/** Dismisses dropdown if nothing to filter, shows it otherwise */
	@Override
	public void onFilterComplete(int count) {
		// While the window is gone, the count is not stored.
		if (getWindowVisibility() == View.GONE) {
			return;
		}

		if (!filterEnabled || count <= 0) {
			dismissDropDown();
		} else if (hasFocus() && hasWindowFocus()) {
			showDropDown();
		}
		// The count is kept so updateFilterEnabled can reapply show or dismiss without filtering
		// again.
		lastResultCount = count;
	}

	/** Makes filtering accessible to the delay timer task */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text, keyCode);
	}

	// Instance Data ----------------------------------------------------------
	protected long delayMillis = 500;
	Timer filterTimer;
	boolean filterEnabled = true;
	private int lastResultCount;

	// Auto Completition ------------------------------------------------------
	private TextWatcher watcher = new FilterTextWatcher(this);

	/** Enable/disable auto completion */
	public void updateFilterEnabled(int suptype, int duptype) { // enable
		// Filtering is disabled only when both types are 2. Re-enabling schedules filtering for
		// the current text.
		filterEnabled = !((suptype == 2) && (duptype == 2)); // filter unless
																// both are 2
		onFilterComplete(lastResultCount);
		if (filterEnabled) {
			watcher.afterTextChanged(getText());
		}
	}
}
