/*
 * Tests the departure tab against the timetable of the server that ServerRule provides. Before
 * each test the form is opened and STATION typed in; board() then waits for the overview, parses
 * its rows with ROW and checks their times run on across day rows. Each row's place is checked,
 * via stops() and endOf(), to be an end of a line through STATION. One test follows a train to
 * TrainInfoScreen and MapScreen and compares the stops and route points with the timetable; others
 * cover arrivals, a mode left out and the no-results row.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.livemap.MapScreen;
import de.talnolor.server.Timetable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The departure tab: a station typed in, the board of its departures or arrivals, a train of it and
 * that train's route on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureBoardTest {

    private static final String STATION = "Talstadt Hauptbahnhof";
    /** A board row as the screen shows it: [time][delay][line][To|From place], or a day row. */
    private static final Pattern ROW = Pattern.compile(
            "\\[(\\d\\d):(\\d\\d)]\\[[+-]\\d+]\\[([^]]+)]\\[(To|From) ([^]]+)]|\\[\\d\\d\\.\\d\\d\\.\\d{4}]");

    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Set fresh by openTheDepartureForm before every test.
     */
    private AppDriver driver;

    @Before
    public void openTheDepartureForm() {
        driver = AppDriver.form();
        driver.click("Departures");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureRequestForm));
        // The field label is matched as it stands, with its two trailing spaces.
        driver.type("Stop  ", STATION);
    }

    /** The rows of the board: line, "To"/"From", place; times checked to run on, across day rows too. */
    private List<String[]> board() {
        // Waits for the overview to show at least one row before parsing.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureOverview
                && ROW.matcher(driver.texts()).find()));
        List<String[]> rows = new ArrayList<>();
        Matcher m = ROW.matcher(driver.texts());
        int day = 0, last = -1;
        while (m.find()) {
            if (m.group(1) == null) {
                // A day row moves times on by 1440 minutes, except before the first entry: 23:58,
                // a day row, then 00:03 gives 1438 and 1443, still in order.
                day += rows.isEmpty() ? 0 : 1440;
                continue;
            }
            int at = day + Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
            // Equal times pass, so two trains at the same minute are allowed.
            assertTrue("time order at " + m.group() + " in " + driver.texts(), at >= last);
            last = at;
            rows.add(new String[] {m.group(3), m.group(4), m.group(5)});
        }
        return rows;
    }

    /** The stops of a line, first to last. */
    private List<String> stops(String line) {
        List<String> names = new ArrayList<>();
        for (Timetable.Line l : server.get().getTimetable().lines.values()) {
            if (l.name().equals(line)) {
                l.stops().forEach(s -> names.add(s.station().name()));
            }
        }
        return names;
    }

    /** The end of the line in the direction given, as seen from STATION (the place before it when arriving). */
    private static boolean endOf(List<String> stops, String place) {
        // The place must be the line's first or last stop, and not STATION itself.
        return stops.contains(STATION) && !place.equals(STATION)
                && (place.equals(stops.get(0)) || place.equals(stops.get(stops.size() - 1)));
    }

    @Test
    public void departuresRunInTimeOrderTowardsTheirDirectionAndOpenTheTrainRunAndRoute() {
        driver.click("Search");
        List<String[]> rows = board();
        assertTrue(driver.texts(), rows.size() >= 10);
        for (String[] row : rows) {
            assertEquals("To", row[1]);
            assertTrue(row[0] + " towards " + row[2], endOf(stops(row[0]), row[2]));
        }

        // Opens the first train by tapping its line text.
        driver.click(rows.get(0)[0]);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainInfoScreen
                && driver.texts().contains("[" + rows.get(0)[2] + "]")));
        List<String> stops = stops(rows.get(0)[0]);
        // Reverses the stops when the row's place is not the last one, so the list runs the way
        // the train goes.
        if (!stops.get(stops.size() - 1).equals(rows.get(0)[2])) {
            java.util.Collections.reverse(stops);
        }
        String run = driver.texts();
        for (int i = 1; i < stops.size(); i++) {
            assertTrue(stops + " in " + run, run.indexOf("[" + stops.get(i - 1) + "]") < run.indexOf("[" + stops.get(i) + "]"));
        }

        driver.click("Show map");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen));
        GeoPoint[] route = ((MapScreen) driver.page()).getOverlay().getPoints();
        Timetable.Station first = server.get().getTimetable().stationsByName.get(stops.get(0));
        Timetable.Station end = server.get().getTimetable().stationsByName.get(stops.get(stops.size() - 1));
        // More points than stops means the route has points between the stations.
        assertTrue(route.length + " points", route.length > stops.size());
        // The first point's longitude must equal the first station's x, and the last point's
        // latitude the end station's y.
        assertEquals(first.x(), route[0].getLongitudeE6());
        assertEquals(end.y(), route[route.length - 1].getLatitudeE6());
    }

    @Test
    public void arrivalsComeFromWhereTheTrainsStarted() {
        driver.click("Arrival");
        driver.click("Search");
        List<String[]> rows = board();
        // Arrivals need at least ten rows and the "[Arrivals]" heading.
        assertTrue(driver.texts(), rows.size() >= 10 && driver.texts().contains("[Arrivals]"));
        for (String[] row : rows) {
            assertEquals("From", row[1]);
            assertTrue(row[0] + " from " + row[2], endOf(stops(row[0]), row[2]));
        }
    }

    @Test
    public void aModeLeftOutLeavesItsLinesOffTheBoard() {
        driver.click("More options");
        driver.click("Modes");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ProductFilterScreen));
        driver.click("Trams");
        driver.back();
        // Back on the form, the filter shows as "Without Trams".
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Without Trams]")));
        driver.click("Search");
        for (String[] row : board()) {
            // Tram lines are the ones whose names start with STR.
            assertTrue(row[0], !row[0].startsWith("STR"));
        }
    }

    @Test
    public void theNoDeparturesRowStaysOnTapping() {
        driver.click("More options");
        driver.click("Modes");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ProductFilterScreen));
        driver.click("Regional trains");
        driver.click("S-Bahn");
        driver.click("Trams"); // only buses left: none stops here
        driver.back();
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[No results found.]")));
        // Tapping the no-results row must leave the overview and the row in place.
        driver.click("No results found.");
        assertTrue(driver.texts(), driver.page() instanceof DepartureOverview && driver.texts().contains("[No results found.]"));
    }
}
