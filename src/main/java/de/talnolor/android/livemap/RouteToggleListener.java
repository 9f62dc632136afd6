/*
 * Click handler that toggles the live map overlay. Whether the overlay is already in the map's
 * overlay list decides the way: it hides it, or sends web bug 9 and shows it.
 */
package de.talnolor.android.livemap;

import android.view.View;

import de.talnolor.ui.WebBugTracker;

class RouteToggleListener implements View.OnClickListener {
	final MapScreen owner;

	RouteToggleListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		boolean on = MapScreen.mapView.getOverlays ().contains (owner.liveMapOverlay);
		
		if (on)
			owner.setLiveMapVisible (false);
		else {
			WebBugTracker.sendWebBug (0x9);
			owner.setLiveMapVisible (true);
		} 
	}
}
