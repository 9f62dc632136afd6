/*
 * Runs on the UI thread to open the shared map in station mode 0 for a location. It creates the
 * MapScreen if absent, hands the location, list screen, listener and processId to showLocation,
 * and then frames the result. When the overlay holds stations, follow becomes selection flag 1 and
 * the map fits all station positions. Otherwise the flags are cleared and the map centres on the
 * location at zoom 16.
 */
package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.ui.AppHelper;

import java.util.Vector;

final class LoadTask implements Runnable {
	final Location2 request;
	final LocationListScreen filter;
	final LocationPickListener listener;
	/**
	 * Holds the loader's processId.
	 */
	final int zoom;
	final boolean follow;
	final BasePanel view;

	LoadTask(Location2 request, LocationListScreen filter, LocationPickListener listener, int zoom, boolean follow,
			BasePanel view) {
		this.request = request;
		this.filter = filter;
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
		
		LiveMapLoader.liveMap.getOverlay ().showLocation (request, filter, listener, zoom);
		// follow only takes effect when showLocation left a station list; without one the flags
		// are 0.
		if (LiveMapLoader.liveMap.getOverlay ().getStations () != null)
			LiveMapLoader.liveMap.getOverlay ().setSelectionFlags (follow ? 0x1 : 0x0);
		else
			LiveMapLoader.liveMap.getOverlay ().setSelectionFlags (0x0);
		LiveMapLoader.liveMap.setMode (0);
		LiveMapLoader.liveMap.setParentScreen (view);
		
		Vector list;
		if ((list = LiveMapLoader.liveMap.getOverlay ().getStations ()) != null) {
			// Each station Location2 becomes a GeoPoint so zoomToFit can frame all of them; an
			// empty list gives an empty array.
			GeoPoint[] box = new GeoPoint [list.size ()];
			
			for (int i = 0; i < box.length; i++)
				box [i] = AppHelper.toGeoPoint ((Location2) list.get (i));
			
			LiveMapLoader.liveMap.zoomToFit (box);
		}
		else {
			// getY goes in as latitude and getX as longitude, in the same latitude-then-longitude
			// order that LoadPointsTask uses for setCenter2.
			LiveMapLoader.liveMap.setCenter2 (request.getY (), request.getX ());
			LiveMapLoader.liveMap.setZoom (16);
		}
	}
}
