/*
 * Runs on the UI thread to open the shared map in route mode 1. It creates the MapScreen if absent
 * and passes the results list, location, section and processId to the overlay's showSection. It
 * sets selection flag 1 when follow is set, attaches the parent and fits the view to the overlay's
 * points.
 */
package de.talnolor.android.livemap;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Location2;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.TimedItemList;

final class LoadRouteTask implements Runnable {
	final MergedItemList source;
	final Location2 route;
	/**
	 * Receives the route section from the loader, while zoom receives the loader's processId.
	 */
	final TimedItemList listener;
	final int zoom;
	final boolean follow;
	final BasePanel view;

	LoadRouteTask(MergedItemList source, Location2 route, TimedItemList listener, int zoom, boolean follow,
			BasePanel view) {
		this.source = source;
		this.route = route;
		this.listener = listener;
		this.zoom = zoom;
		this.follow = follow;
		this.view = view;
	}

	public void run() {
		synchronized (LiveMapLoader.class) {
			if (LiveMapLoader.liveMap == null) {
				try {
					LiveMapLoader.liveMap = new MapScreen(null);
				}
				catch (LiveMapException e) {
					LiveMapLoader.loadError = e;
					LiveMapLoader.liveMap = null;
					return;
				}
			}
		}
		
		LiveMapLoader.liveMap.getOverlay ().showSection (source, route, listener, zoom);
		LiveMapLoader.liveMap.getOverlay ().setSelectionFlags (follow ? 0x1 : 0x0);
		LiveMapLoader.liveMap.setMode (1);
		LiveMapLoader.liveMap.setParentScreen (view);
		// Runs last, so the fit uses the overlay's points after showSection has run.
		LiveMapLoader.liveMap.zoomToFit (LiveMapLoader.liveMap.getOverlay ().getPoints ());
	}
}
