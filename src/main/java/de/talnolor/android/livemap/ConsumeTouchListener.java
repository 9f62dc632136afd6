/*
 * Touch listener that returns true for every event, so each touch on its view is consumed there.
 */
package de.talnolor.android.livemap;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
	final MapScreen owner;

	ConsumeTouchListener(MapScreen owner) {
		this.owner = owner;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
