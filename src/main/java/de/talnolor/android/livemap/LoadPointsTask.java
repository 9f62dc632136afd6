/*
 * Runs on the UI thread to open the shared map in mode 0 for picking stations within an area. It
 * creates the MapScreen if needed and shows no specific location, only the listener. It then
 * restores the position saved by LiveMapManager, or fits the map to the given points.
 */
package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Talnolor;
import de.talnolor.main.LocationPickListener;

final class LoadPointsTask implements Runnable {
	final LocationPickListener listener;
	/**
	 * Holds the loader's processId, passed on as the last argument of showLocation.
	 */
	final int zoom;
	final BasePanel view;
	final GeoPoint[] points;

	LoadPointsTask(LocationPickListener listener, int zoom, BasePanel view, GeoPoint[] points) {
		this.listener = listener;
		this.zoom = zoom;
		this.view = view;
		this.points = points;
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
					// Returning here keeps the steps below from using a null liveMap; the loader
					// sees loadError and throws.
					return;
				}
			}
		}
		
		LiveMapLoader.liveMap.getOverlay ().showLocation (null, null, listener, zoom);
		LiveMapLoader.liveMap.getOverlay ().setSelectionFlags (0x0);
		LiveMapLoader.liveMap.setMode (0);
		LiveMapLoader.liveMap.setParentScreen (view);
		
		if (Talnolor.isLiveMapsActive ()) {
			GeoPoint mp = LiveMapManager.getInstance ().getMapPosition ();
			int z = LiveMapManager.getInstance ().getMapZoom ();
			
			// The saved view is used only if there is a non-null point and a zoom of 0 or more.
			// Otherwise the map falls through and fits the given corner points.
			if (mp != null && z >= 0) {
				LiveMapLoader.liveMap.setCenter2 (mp.getLatitudeE6 (), mp.getLongitudeE6 ());
				LiveMapLoader.liveMap.setZoom (z);
				return;
			}
		}
		LiveMapLoader.liveMap.zoomToFit (points);
	}
}
