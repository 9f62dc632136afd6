/*
 * Click handler that flips the shared map between satellite and map view. It then gives the mode
 * button the icon of the view a further click would switch to.
 */
package de.talnolor.android.livemap;

import android.view.View;

class SatelliteToggleListener implements View.OnClickListener {
	final MapScreen owner;

	SatelliteToggleListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		MapScreen.mapView.setSatellite(!MapScreen.mapView.isSatellite ());
		owner.mapModeButton.setImageBitmap (MapScreen.mapView.isSatellite () ? owner.mapIcon : owner.satelliteIcon);
	}
}
