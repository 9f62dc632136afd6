/*
 * Click handler that pushes a new LineLiveFilterDialog for the owning map as a page, with code 7.
 */
package de.talnolor.android.livemap;

import android.view.View;

import de.talnolor.ui.AppHelper;

class StationsListener implements View.OnClickListener {
	final MapScreen owner;

	StationsListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		AppHelper.pushPageDefault (new LineLiveFilterDialog (owner), null, 0x7);
	}
}
