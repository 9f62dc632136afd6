/*
 * Turns a deep-link URI into a screen. parseUri reads the host as the action and the query as
 * key-value pairs, and dispatchUri picks the map, connection or station board builder. Each
 * builder reads its keys, builds Location2 and TripRequest objects and fills a screen. With a
 * "start" key and enough input, the builder opens the page and starts the trip itself, then
 * returns null; otherwise it returns the prepared screen.
 */
package de.talnolor.android;

import android.net.Uri;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.StationStore;
import de.talnolor.main.TripRequest;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Helper class to parse deep links called to talnolor application and to build
 * the screens they address.
 */
public class DeepLinkParser {

	private static final Pattern EQUALS_PATTERN = Pattern.compile("=");

	/**
	 * Parses a deep link and builds the screen it addresses.
	 * 
	 * @param uri
	 *            Deep link URI
	 */
	public static BasePanel parseUri(Uri uri) {

		String action = uri.getHost();
		String query = uri.getQuery();
		// A URI without a query gives an empty map, so every builder runs on its defaults.
		String[] params = query != null ? query.split("&") : new String[0];
		HashMap<String, String> data = new HashMap<String, String>();

		for (int i = 0; i < params.length; i++) {
			String[] parsed = EQUALS_PATTERN.split(params[i]);
			// Only the first two parts count: "a=b=c" maps a to b. A repeated key keeps its last
			// value.
			if (parsed.length > 1) {
				data.put(parsed[0], parsed[1]);
			} else {
				// Bare keys, and "key=" because Pattern.split drops trailing empty strings, map to
				// null. Flags such as "start" are only tested with containsKey.
				data.put(params[i], null);
			}
		}

		return dispatchUri(action, data);
	}

	private static BasePanel dispatchUri(String action, HashMap data) {
		BasePanel screen = null;
		// An unknown action leaves screen null. Any builder exception, such as parseInt on a
		// missing or non-numeric value, is swallowed, so the result is a screen or null.
		try {
			if ("map".equals(action)) {
				screen = buildMapResult(data);
			} else if ("query".equals(action)) {
				screen = buildQueryResult(data);
			} else if ("stboard".equals(action)) {
				screen = buildStationBoardResult(data);
			}
		} catch (Exception e) {
		}

		return screen;
	}

	private static BasePanel buildMapResult(HashMap data) {
		Location2 loc = null;
		if (data.containsKey("X") && data.containsKey("Y")) {
			int y = Integer.parseInt((String) data.get("Y"));
			int x = Integer.parseInt((String) data.get("X"));
			String name;
			if (data.containsKey("NAME")) {
				name = (String) data.get("NAME");
			} else {
				name = Localizer
						.getText("LOC_CURRENT");
			}
			loc = new Location2(name, x, y);
			loc.setType(3);
			loc.setSelected(true);
		} else {
			// Retrieve current position
			loc = new Location2();
			// Without both X and Y, a type 98 placeholder is resolved against the last known
			// position fetched just before. The result may be null, which posts a toast to the UI
			// thread instead.
			loc.setType(98);
			LocationTracker.getInstance().fetchLastKnownLocation();
			loc = AppHelper.resolveLocationDefault(loc, null, null, 0);
		}

		LocationListScreen screen = null;
		if (loc != null) {
			screen = new LocationListScreen(loc, null, 0, null, 2, "");
			AppHelper.replacePage(screen, null, null, 7);
			screen.refreshView();
		} else {
			Talnolor.activity.runOnUiThread(new NoPositionToast());
		}
		return screen;
	}

	private static BasePanel buildQueryResult(HashMap data) {
		ConnectionRequestScreen scr = null;
		Location2 target = null;
		Location2 source = null;
		boolean performQuery = true;

		// Target comes from a name (ZADR gives mode 2, ZPOI mode 3, else 1) or from ZKOORD
		// coordinates. With neither, target stays null and no query can start.
		if (data.containsKey("Z")) {
			String name = (String) data.get("Z");
			int mode;
			if (data.containsKey("ZADR")) {
				mode = 2;
			} else if (data.containsKey("ZPOI")) {
				mode = 3;
			} else {
				mode = 1;
			}
			target = new Location2(name);
			target.setType(mode);
			target.setActive(true);
		} else if (data.containsKey("ZKOORD")) {
			TalnolorDateTime now = new TalnolorDateTime();
			String name;
			if (data.containsKey("ZNAME")) {
				name = (String) data.get("ZNAME");
			} else {
				name = Localizer
						.getText("ORTUNG")
						+ " "
						+ Localizer.formatDateWeekday(now)
						+ " "
						+ Localizer.formatTime(now);
			}

			// ZKOORD needs ZX and ZY. A missing one makes parseInt fail, and the whole link yields
			// null.
			int x = Integer.parseInt((String) data.get("ZX"));
			int y = Integer.parseInt((String) data.get("ZY"));

			// For name "Home", x 100 and y 200 the descriptor is "A=16@O=Home@X=100@Y=200". The
			// location is then stored through StationStore.
			target = new Location2(name, "A=16@O=" + name + "@X=" + x + "@Y="
					+ y);
			target.setX(x);
			target.setY(y);
			target.setType(3);
			StationStore.saveStation(target);
		}

		// Source uses the same keys with an S prefix, but falls back to a type 98 placeholder, so
		// it is never null.
		if (data.containsKey("S")) {
			String name = (String) data.get("S");
			int mode;
			if (data.containsKey("SADR")) {
				mode = 2;
			} else if (data.containsKey("SPOI")) {
				mode = 3;
			} else {
				mode = 1;
			}
			source = new Location2(name);
			source.setType(mode);
			source.setActive(true);
		} else if (data.containsKey("SKOORD")) {
			TalnolorDateTime now = new TalnolorDateTime();
			String name;
			if (data.containsKey("SNAME")) {
				name = (String) data.get("SNAME");
			} else {
				name = Localizer
						.getText("ORTUNG")
						+ " "
						+ Localizer.formatDateWeekday(now)
						+ " "
						+ Localizer.formatTime(now);
			}

			int x = Integer.parseInt((String) data.get("SX"));
			int y = Integer.parseInt((String) data.get("SY"));

			source = new Location2(name, "A=16@O=" + name + "@X=" + x + "@Y="
					+ y);
			source.setX(x);
			source.setY(y);
			source.setType(3);
			StationStore.saveStation(source);
		} else {
			// Retrieve current position
			source = new Location2();
			source.setType(98);
		}

		TalnolorDateTime time = parseDateTime(data);
		boolean dep = true;
		if (data.containsKey("timeSel")) {
			String sel = (String) data.get("timeSel");
			// Only the exact value "arrive" selects arrival.
			dep = !("arrive".equals(sel));
		}

		// Because source is always set, this starts when "start" is present and a target was
		// given.
		performQuery = data.containsKey("start") && target != null
				&& source != null;

		TripRequest request = new TripRequest(source, target, time);
		request.setDeparture(dep);
		request.setType(0);
		scr = new ConnectionRequestScreen();

		scr.applyConnection(request);
		scr.setDepartureTime(time);
		scr.restartTimer();

		// When starting, the screen becomes the page, the request is opened directly and null is
		// returned.
		if (performQuery) {
			AppHelper.replacePage(scr, null, "connection",
					12);
			AppHelper.postMessage("connection");
			Talnolor.openTrip(request, scr);
			scr = null;
		}

		return scr;
	}

	private static BasePanel buildStationBoardResult(HashMap data) {
		DepartureRequestForm screen = null;
		Location2 source = null;

		// Without input the request carries a null source and cannot start.
		if (data.containsKey("input")) {
			String name = (String) data.get("input");
			source = new Location2(name);
			source.setType(1);
			source.setActive(true);
		}

		TalnolorDateTime time = parseDateTime(data);
		boolean dep = true;
		if (data.containsKey("boardType")) {
			dep = !("arr".equals(data.get("boardType")));
		}

		boolean performQuery = data.containsKey("start")
				&& data.containsKey("input");

		StringBuffer id = new StringBuffer();
		// The title is the departures or arrivals label, ": ", then the all-products label.
		id.append(dep ? Localizer
				.getText("AN_AB_ABFAHRTEN") : Localizer
				.getText("AN_AB_ANKUNFT"));
		id.append(": ");
		id.append(Localizer.getText("AB_AN_ALL_PRODUCTS"));
		TripRequest request = new TripRequest(source, id.toString(), time);
		request.setType(1);
		request.setDeparture(dep);

		screen = new DepartureRequestForm(null);
		screen.applyRequest(request);
		screen.setJourneyFilter(time);
		screen.restartTimer();

		if (performQuery) {
			AppHelper.replacePage(screen, null, "departure",
					12);
			AppHelper.postMessage("departure");
			Talnolor.openTrip(request, screen);
			screen = null;
		}

		return screen;
	}

	/**
	 * Parses common time/date data of a URI query
	 */
	private static TalnolorDateTime parseDateTime(HashMap data) {
		// Starts from now; date and time overwrite only the fields they carry. For example,
		// "24.12.15" sets 24, 11 (month minus one) and 2015 (year plus 2000).
		TalnolorDateTime now = new TalnolorDateTime();
		if (data.containsKey("date")) {
			String[] parsed = ((String) data.get("date")).split("\\.");
			now.setField(5, Integer.parseInt(parsed[0]));
			now.setField(2, Integer.parseInt(parsed[1]) - 1);
			now.setField(1, Integer.parseInt(parsed[2]) + 2000);
		}

		if (data.containsKey("time")) {
			// "08:30" sets 8 and 30; a value with fewer parts throws and ends in a null screen.
			String[] time = ((String) data.get("time")).split("\\:");
			now.setField(11, Integer.parseInt(time[0]));
			now.setField(12, Integer.parseInt(time[1]));
		}

		return now;
	}

}
