package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.TextInputListener;
import de.talnolor.main.TimedItemList;

/**
 * Entry point class to the live map module.  The shared map screen is opened
 * and configured by invoking the static methods of this class.
 *
 */
public class LiveMapLoader {
	/**
	 * A single map shared by all load calls. Tasks create it lazily while holding the
	 * LiveMapLoader.class lock.
	 */
	static MapScreen liveMap = null;
	/**
	 * Set by a task when MapScreen creation fails, and read right after runOnUiThread returns.
	 */
	static LiveMapException loadError = null; 
	
	/**
	 * Open map in station mode
	 * 
	 * @param parent parent screen of the map
	 * @param input location to show
	 * @param list location list passed to the map overlay
	 * @param listener selection listener set to receive station selection callbacks
	 * @param processId value passed to the map overlay
	 * @param follow selection flag used if the overlay has stations
	 * @return newly opened map
	 * @throws LiveMapException if live map module fails to initialize
	 */
	public static MapScreen load (BasePanel parent, Location2 input, LocationListScreen list,
			LocationPickListener listener, int processId, boolean follow) throws LiveMapException
	{
		// Reset so that an earlier failure is not reported by this call.
		loadError = null;
		
		// The check below reads loadError and liveMap right after this call, so it sees the task's
		// outcome only once the task has run.
		TalnolorActivity.runOnUiThreadBlocking (new LoadTask (input, list, listener, processId, follow, parent));
		
		// Only the message is carried over. The original stack trace is not kept.
		if (loadError != null)
			throw new LiveMapException (loadError.getMessage ());
		return liveMap;
	}
	
	/**
	 * Open map in route mode
	 * @param list source service results list
	 * @param parent parent screen of the map
	 * @param input location passed to the map overlay
	 * @param section route section to be displayed
	 * @param processId value passed to the map overlay
	 * @param follow selection flag of the overlay
	 * @return newly opened map
	 * @throws LiveMapException if live map module fails to initialize
	 */
	public static MapScreen load (MergedItemList list, BasePanel parent, Location2 input,
			TimedItemList section, int processId, boolean follow) throws LiveMapException
	{
		loadError = null;
		
		TalnolorActivity.runOnUiThreadBlocking (new LoadRouteTask (list, input, section, processId, follow, parent));
		
		if (loadError != null)
			throw new LiveMapException (loadError.getMessage ());
		return liveMap;
	}

	/**
	 * Open map with a route loaded by the map overlay.
	 * 
	 * @param list source service results list
	 * @param parent current base panel
	 * @param input input listener passed to the map overlay
	 * @param currentSection route section to be displayed
	 * @param processId value passed to the map overlay
	 * @param follow value passed to the map overlay
	 * @param error if set to true, 1 is added to the selection flags
	 * @return newly opened map
	 * @throws LiveMapException if live map module fails to initialize
	 */
	public static MapScreen load (MergedItemList list, BasePanel parent, TextInputListener input, TimedItemList currentSection,
			int processId, boolean follow, boolean error) throws LiveMapException
	{
		loadError = null;
		
		// Only creates the map. All configuration below runs on the calling thread.
		TalnolorActivity.runOnUiThreadBlocking (new InitLiveMapTask ());
		if (loadError != null)
			throw new LiveMapException (loadError.getMessage ());
		
		// Bit 0 comes from error, and 2 is always added. error true gives 3, false gives 2.
		liveMap.getOverlay ().setSelectionFlags ((error ? 0x1 : 0x0) + 2);
		
		liveMap.getOverlay ().loadRoute (list, parent, currentSection, input, processId, follow);
		// Mode 2 is used here. Station mode uses 0 and route mode uses 1.
		liveMap.setMode (2);
		liveMap.setParentScreen (parent);
		liveMap.zoomToFit (liveMap.getOverlay ().getPoints ());
		return liveMap;
	}
	
	/**
	 * Open map in station mode for the area given by two points.
	 * 
	 * @param parent parent screen of the map
	 * @param start start of the desired area
	 * @param end end of the desired area
	 * @param listener selection listener set to receive station selection callbacks
	 * @param processId value passed to the map overlay
	 * @return newly opened map
	 * @throws LiveMapException if live map module fails to initialize
	 */
	public static MapScreen load (BasePanel parent, GeoPoint start, GeoPoint end, LocationPickListener listener,
			int processId) throws LiveMapException {
		loadError = null;
		
		GeoPoint[] points = new GeoPoint[] { start, end};
		TalnolorActivity.runOnUiThreadBlocking (new LoadPointsTask (listener, processId, parent, points));
		
		if (loadError != null)
			throw LiveMapLoader.<RuntimeException>sneakyThrow (new LiveMapException (loadError.getMessage ()));
		return liveMap;
	}
	
	/**
	 * Open map in station mode.  Map is opened using the area from the
	 * LOCATION_LAT1, LOCATION_LAT2, LOCATION_LON1 and LOCATION_LON2 settings.
	 * 
	 * @param parent parent screen of the map
	 * @param listener station selection listener
	 * @param processId value passed to the map overlay
	 * @return the newly opened map
	 */
	public static MapScreen load (BasePanel parent, LocationPickListener listener, int processId) throws LiveMapException {
		// Values are E6 integers. A missing or non-numeric setting makes parseInt throw
		// NumberFormatException.
		int lat1 = Integer.parseInt ((String) Talnolor.config.get ("LOCATION_LAT1"));
		int lat2 = Integer.parseInt ((String) Talnolor.config.get ("LOCATION_LAT2"));
		int lon1 = Integer.parseInt ((String) Talnolor.config.get ("LOCATION_LON1"));
		int lon2 = Integer.parseInt ((String) Talnolor.config.get ("LOCATION_LON2"));
			
		// lat1/lon1 form one corner and lat2/lon2 the other.
		return load (parent, new GeoPoint (lat1, lon1), new GeoPoint (lat2, lon2), listener, processId);
	}
	
	/**
	 * Unallocate map instance and all of its components.
	 */
	public static void release () {
		// The next load after this creates a fresh MapScreen, and the next use a fresh manager with
		// its settings store opened anew.
		if (liveMap != null) {
			liveMap.clearMap ();
			liveMap = null;
		}
		LiveMapManager.instance = null;
	}

	/**
	 * Set parent to the MapScreen instance.
	 * 
	 * If a call to this method is issued before a instance of {@link MapScreen} has been created, the value is ignored.

	 * @param screen parent view
	 */
	public static void attach (BasePanel screen) {
		if (liveMap != null)
			liveMap.setParentScreen (screen);
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		// The cast is erased, so T inferred as RuntimeException lets a checked exception pass
		// without a throws clause. The return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
