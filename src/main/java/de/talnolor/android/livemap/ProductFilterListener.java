/*
 * Click handler that builds a location finder over the map, with its picks going to
 * ProductSelectedCallback. It calls closeView(true) on the finder and pushes it as a page under
 * the key livemap.
 */
package de.talnolor.android.livemap;

import android.view.View;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.LocationFinderView;

class ProductFilterListener implements View.OnClickListener {
	final MapScreen owner;

	ProductFilterListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		// location types offered by the finder
		LocationFinderView finder = new LocationFinderView (owner, new ProductSelectedCallback (this),
			0, null, new int [] { 1, 98 });
		
		finder.closeView (true);
		AppHelper.pushPageWithKey (finder, null, "livemap", 0x7);
	}
}
