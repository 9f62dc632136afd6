/*
 * Click handler that turns on the owner's my-location overlay if it is off. It centres the map on
 * the current fix when one is known, and otherwise leaves the map where it is.
 */
package de.talnolor.android.livemap;

import android.view.View;

import com.google.android.maps.GeoPoint;

class LocateListener implements View.OnClickListener {
	final MapScreen owner;

	LocateListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		if (!owner.locationOverlay.isMyLocationEnabled ())
			owner.locationOverlay.enableMyLocation ();
		GeoPoint mp = owner.locationOverlay.getMyLocation ();
		if (mp != null)
			owner.mapController.setCenter (mp);
	}
}
