/*
 * Click handler that replaces the owner's liveMapSource with a new ProductFilterPreference and
 * restores the selection from liveMapId when one is set. It describes that selection using the
 * manager's isWithoutRt result and pushes it as a page.
 */
package de.talnolor.android.livemap;

import android.view.View;

import de.talnolor.ui.AppHelper;

class ShowListListener implements View.OnClickListener {
	final MapScreen owner;

	ShowListListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		owner.liveMapSource = new ProductFilterPreference (owner, 0, false);
		if (owner.liveMapId != null)
			owner.liveMapSource.restoreSelection (0, owner.liveMapId);
		owner.liveMapSource.describeSelection (LiveMapManager.getInstance ().isWithoutRt ());
		AppHelper.pushPageDefault (owner.liveMapSource, owner, 0x7);
	}
}
