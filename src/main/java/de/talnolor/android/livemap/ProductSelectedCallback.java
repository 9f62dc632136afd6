/*
 * Receives the finder's pick and reaches the map screen through the listener's owner. It moves the
 * map for that pick, then pushes the map screen back as the current page.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.Location2;
import de.talnolor.main.LocationPickListener;
import de.talnolor.ui.AppHelper;

class ProductSelectedCallback implements LocationPickListener {
	final ProductFilterListener owner;

	ProductSelectedCallback(ProductFilterListener owner) {
		this.owner = owner;
	}

	public void onLocationSelected(Location2 loc, int action) {
		// type 98 centers the map on the current location
		if (loc.getType () == 98)
			owner.owner.centerOnMyLocation ();
		else
			owner.owner.showLocation (loc);
		// Runs after either branch, so the map returns as the page after any pick.
		AppHelper.pushPageDefault (owner.owner, null, 0x9);
	}
}
