/*
 * Drives the app's screens through AppDriver against the timetable server that ServerRule
 * provides, reading each screen as one string of bracketed texts. search() fills the form and
 * waits with runUntil for the overview; departures() parses that string with ROW into dated
 * departure times and checks their order; turn() pages to later or earlier connections; stations()
 * intersects a screen with the station names the app keeps. Tests cover paging, the details page
 * with and without all stopovers, an incomplete form, unticked modes, and an offline search that
 * finds nothing.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.ui.Localizer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Planning a connection from the search form (stations typed into its fields: names the app keeps
 * from res/raw/station.properties), the overview with earlier and later connections, and the details
 * of one connection with its stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSearchTest {

    /** A day header of the overview, or a connection row: departure, arrival, changes, duration. */
    private static final Pattern ROW = Pattern.compile("\\[\\w+ (\\d\\d\\.\\d\\d\\.\\d{4})\\]|\\[(\\d\\d:\\d\\d)\\]\\[\\d\\d:\\d\\d\\]\\[(\\d+x|-)\\]\\[\\d+:\\d\\d\\]");

    /**
     * A JUnit rule field, so it is applied around every test of the class.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /** Universität (STR 1, Bus 42) to Talstadt Nord (STR 4, S 1, RE 7): the overview it shows. */
    public static AppDriver search() {
        AppDriver driver = AppDriver.form();
        driver.type("From", "Universität");
        driver.type("To", "Talstadt Nord");
        driver.click("Search");
        // The search counts as done once the later-connections row shows; the screen text becomes
        // the failure message.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + Localizer.getText("CON_AFTER") + "]")));
        return driver;
    }

    /** The departures of the connections listed, each with a change; checks they are in time order. */
    private static List<LocalDateTime> departures(String screen) {
        // day is null until the first day header, so a connection row before any header would make
        // LocalDateTime.of throw.
        List<LocalDateTime> times = new ArrayList<>();
        LocalDate day = null;
        for (Matcher m = ROW.matcher(screen); m.find(); ) {
            // Group 1 is set only by the day-header alternative; groups 2 and 3 only by a
            // connection row.
            if (m.group(1) != null) {
                day = LocalDate.parse(m.group(1), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            } else {
                // "-" in the changes column means a direct connection; every listed one must show
                // a count such as "1x".
                assertNotEquals(screen, "-", m.group(3));
                times.add(LocalDateTime.of(day, LocalTime.parse(m.group(2))));
            }
        }
        // At least two connections are needed so that the order check compares something.
        assertTrue(screen, times.size() > 1);
        for (int i = 1; i < times.size(); i++) {
            // Strictly after: two connections leaving at the same minute fail the check.
            assertTrue(screen, times.get(i).isAfter(times.get(i - 1)));
        }
        return times;
    }

    @Test
    public void connectionsWithAChangeComeInTimeOrderThenTheLaterAndEarlierOnes() {
        AppDriver driver = search();
        List<LocalDateTime> page = departures(driver.texts());
        List<LocalDateTime> later = departures(turn(driver, "CON_AFTER"));
        // The later page must start after the first page's last departure.
        assertTrue(later.get(0).isAfter(page.get(page.size() - 1)));
        // Paging back from the later page must give exactly the first page again.
        assertEquals(page, departures(turn(driver, "CON_BEFORE")));
    }

    /** Picks the row for earlier or later connections; the overview it then shows. */
    private static String turn(AppDriver driver, String key) {
        String before = driver.texts();
        driver.click(Localizer.getText(key));
        // Waiting for changed text as well as the later row keeps the old screen from being
        // returned while the new one loads; the result of runUntil is not checked here.
        driver.runUntil(() -> !driver.texts().equals(before) && driver.texts().contains(Localizer.getText("CON_AFTER")));
        return driver.texts();
    }

    @Test
    public void detailsShowTheLegsAndTheStopsOfEachRide() {
        AppDriver driver = search();
        // The first connection is opened by tapping its departure, written by LocalTime.toString
        // as for example "08:15".
        driver.click(departures(driver.texts()).get(0).toLocalTime().toString());
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
        String legs = driver.texts();
        assertTrue(legs, legs.contains("[Universität]") && legs.contains("[Talstadt Nord]"));
        // At least two bracketed line names, such as "[STR 1]" and "[S 1]", show that the
        // connection has two rides.
        assertTrue(legs, Pattern.compile("(\\[(STR|Bus|S|RE) \\d+\\].*){2}").matcher(legs).find());

        driver.menu(Localizer.getText("CMD_ALLSTOPOVER_EIN"));
        // Waits until switching on all stopovers has added stations beyond those of the legs.
        driver.runUntil(() -> stations(driver.texts()).size() > stations(legs).size());
        assertTrue(driver.texts(), stations(driver.texts()).containsAll(stations(legs)));
        assertTrue(driver.texts(), stations(driver.texts()).size() > stations(legs).size());

        driver.menu(Localizer.getText("CMD_ALLSTOPOVER_AUS"));
        // Switching stopovers off must bring back exactly the stations of the legs, checked
        // without waiting.
        assertEquals(stations(legs), stations(driver.texts()));
    }

    /** The stations the app keeps that the screen names. */
    private static Set<String> stations(String screen) {
        // A TreeSet lets two screens be compared as sets, whatever their order.
        Set<String> shown = new TreeSet<>();
        for (String s : StationStore.getStationNames(null)) {
            if (screen.contains("[" + s + "]")) shown.add(s);
        }
        return shown;
    }

    @Test
    public void anIncompleteFormShowsTheAppsOwnMessage() {
        AppDriver driver = AppDriver.form();
        driver.type("From", "Universität");
        driver.click("Search");
        // With only From filled in, the app's own incomplete-form message must appear.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("CR_UNVOLLST"))));
    }

    @Test
    public void untickedModesAreLeftOutOfTheConnections() {
        AppDriver driver = AppDriver.form();
        driver.type("From", "Universität");
        driver.type("To", "Talstadt Nord");
        driver.click("More options");
        // Opens the mode list and unticks regional trains and buses; back() returns to the form.
        driver.click(Localizer.getText("CR_PROD"));
        driver.click(Localizer.getText("PROD_REGIO"));
        driver.click(Localizer.getText("PROD_BUS"));
        driver.back();
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + Localizer.getText("CON_AFTER") + "]")));
        assertTrue(driver.texts(), driver.texts().contains("[STR 1 / ") && !driver.texts().contains("Bus 42"));
    }

    @Test
    public void theNoConnectionsRowOfAnOfflineSearchStaysOnTapping() {
        AppDriver driver = AppDriver.form();
        driver.type("From", "Universität");
        driver.type("To", "Talstadt Nord");
        driver.menu(Localizer.getText("CR_SEARCH_OFFLINE")); // no run of the shipped plan serves both
        String none = Localizer.getText("OV_NOFOUND");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + none + "]")));
        // Tapping the no-connections row must leave the overview and its row in place.
        driver.click(none);
        assertTrue(driver.texts(), driver.page() instanceof ConnectionOverview && driver.texts().contains("[" + none + "]"));
    }
}
