/*
 * Spinner that always lets the base class process each key event, then reports the event as
 * handled only while it is not focused.
 */
package de.talnolor.android.livemap;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Spinner;

public class KeyPassthroughSpinner extends Spinner {

	public KeyPassthroughSpinner(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		super.dispatchKeyEvent(event);
		return !isFocused ();
	}

}
