/*
 * Click handler that zooms the map out one level and updates the zoom state. While the zoom bar
 * has buttons, it also restarts the bar's hide timer.
 */
package de.talnolor.android.livemap;

import android.view.View;

class ZoomOutListener implements View.OnClickListener {
	final MapScreen owner;

	ZoomOutListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		owner.mapController.zoomOut ();
		owner.updateZoomState ();
		if (owner.zoomButtonBar.getChildCount () > 0)
			owner.resetHideTimer ();
	}
}
