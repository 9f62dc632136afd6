/*
 * One-shot layout listener that unregisters itself on the first global layout, so the live map
 * hint is shown once.
 */
package de.talnolor.android.livemap;

import android.view.ViewTreeObserver;

class RelayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MapScreen owner;

	RelayoutListener(MapScreen owner) {
		this.owner = owner;
	}

	public void onGlobalLayout() {
		owner.rootView.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
		owner.showLiveMapHint ();
	}
}
