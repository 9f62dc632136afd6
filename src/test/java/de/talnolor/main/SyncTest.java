package de.talnolor.main;

import static org.junit.Assert.assertTrue;

import de.talnolor.android.jerusalem.R;
import de.talnolor.server.Deferred;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.OfflinePlanManager;

import java.time.Clock;
import java.time.Duration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A relation's or a station's timetable ordered, synced once the server has made it, and then
 * searched offline: the stored package answers without the server, after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String ROW = "Universität\nTalstadt Nord";

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;
    private Hashtable full;

    @Before
    public void startWithoutOfflineData() throws Exception {
        // The search kernel would answer an ordered relation itself: without it the app orders it.
        full = StringUtils.parseProperties(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config).readAllBytes());
        Talnolor.config = new Hashtable(full);
        Talnolor.config.put("USE_OFFLINE_DATA", "0");
        OfflinePlanManager.initialized = false; // Robolectric keeps the app's static fields
        driver = AppDriver.form();
    }

    @After
    public void resetTheClock() {
        Deferred.clock = Clock.systemDefaultZone();
        Talnolor.config = full;
    }

    private void search() {
        driver.type("From", "Universität");
        driver.type("To", "Talstadt Nord");
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("CON_AFTER"))));
    }

    private void departures() {
        driver.click("Departures");
        driver.runUntil(() -> driver.page() instanceof DepartureRequestForm);
        driver.type("Stop  ", "Talstadt Hauptbahnhof");
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("AB_AFTER"))));
    }

    /** The order's answer, then the sync page listing it: when it will be ready, and what it is. */
    private void ordered() {
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("CP2W_VALID_MSG_1"))));
        driver.click(Localizer.getText("CMD_BACK"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("SYNC_KLICK"))));
        assertTrue(driver.texts(), Pattern.compile("\\]\\[[^]]+->[^]]+\\]\\[").matcher(driver.texts()).find()); // the order's key under its time
    }

    /** Syncs from the sync page and waits for the result's dialog showing this text key. */
    private void sync(String result) {
        driver.menu(Localizer.getText("CMD_SYNC"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText(result))));
        driver.click(Localizer.getText("CMD_BACK"));
    }

    /** Stops the server and starts the app anew, which shows the start text that came with the order. */
    private void offline() {
        server.get().stop();
        driver = driver.restart();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("From 13 December all lines run on the new timetable")));
        driver.click(Localizer.getText("CMD_BACK"));
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
    }

    @Test
    public void anOrderedTimetableIsSyncedWhenReadyAndThenSearchedWithoutTheServer() {
        search();
        driver.click("Favourites");
        driver.runUntil(() -> driver.texts().contains("[" + Localizer.getText("FAV_DESCR_ADD") + "]"));
        driver.click("History");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + ROW + "]")));
        driver.longClick(ROW);
        driver.click(Localizer.getText("CALL_P2W"));
        ordered();

        sync("SYNC_CAP_NOT_READY"); // too early: the order stays listed
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("SYNC_KLICK"))));
        Deferred.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(1));
        sync("SYNC_CAP_SUCCESS");

        offline();
        search();
        String screen = driver.texts();
        assertTrue(screen, screen.contains(Localizer.getText("OFFLINECREATIONDATE").split("%s")[0]));
        assertTrue(screen, Pattern.compile("\\[\\d\\d:\\d\\d\\]\\[\\d\\d:\\d\\d\\]\\[1x\\]").matcher(screen).find());
    }

    @Test
    public void aStationsDeparturesOrderedFromItsBoardAreShownWithoutTheServer() {
        departures();
        driver.click(Localizer.getText("CALL_P2W"));
        ordered();
        Deferred.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(1));
        sync("SYNC_CAP_SUCCESS");

        offline();
        departures();
        String screen = driver.texts();
        assertTrue(screen, screen.contains("[- " + Localizer.getText("OFFLINE") + " -]"));
        assertTrue(screen, Pattern.compile("\\[\\d\\d:\\d\\d\\]\\[(S|RE|STR) \\d+\\]\\[To ").matcher(screen).find());
    }
}
