/*
 * Click handler that zooms the map in one level and updates the zoom state. While the zoom bar has
 * buttons, it also restarts the bar's hide timer.
 */
package de.talnolor.android.livemap;

import android.view.View;

class ZoomInListener implements View.OnClickListener {
	final MapScreen owner;

	ZoomInListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		owner.mapController.zoomIn ();
		owner.updateZoomState ();
		if (owner.zoomButtonBar.getChildCount () > 0)
			owner.resetHideTimer ();
	}
}
