/*
 * Click handler that acts only when the shared map is at zoom level 13 or closer: it creates a
 * progress request dialog titled with the AW_TITLE text, stores it in the owner's config and shows
 * it.
 */
package de.talnolor.android.livemap;

import android.view.View;

import de.talnolor.main.ScreenProvider;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.ProgressRequestDialog;

class AwListener implements View.OnClickListener {
	final MapScreen owner;

	AwListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		if (MapScreen.mapView.getZoomLevel () >= 0xd) {
			owner.config = new ProgressRequestDialog (Localizer.getText ("AW_TITLE"), owner, owner, 0);
			AppHelper.showScreen ((ScreenProvider) owner.config);
		}
	}
}
