package de.talnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import de.talnolor.main.AppDriver;
import de.talnolor.main.DepartureRequestForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline search with USE_OFFLINE_DATA=1, through the search kernel's stand-in (stubs/jni) and the
 * plan the app ships (assets/included-plan/planb). The kernel's library binds to the class loader
 * that loads it first, so every test that starts the kernel is in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSearchTest {

    private AppDriver driver;

    @Before
    public void freshStart() {
        OfflinePlanManager.initialized = false; // Robolectric keeps the app's static fields
    }

    @After
    public void leave() {
        if (driver != null) driver.leave(); // its pages' timers would run on into the next test
    }

    private void start() {
        driver = AppDriver.form();
    }

    /** Picks start and target from the kernel's suggestions and asks for an offline search. */
    private int searchOffline(String from, String to) {
        driver.type("From", from.substring(0, 6));
        driver.pick(from);
        driver.type("To", to.substring(0, 6));
        driver.pick(to);
        Matcher time = Pattern.compile("\\[Time\\]\\[(\\d\\d):(\\d\\d)\\]").matcher(driver.texts());
        assertTrue(driver.texts(), time.find());
        driver.menu("Search offline");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Later connections]")));
        return Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
    }

    /** The departures of the S 1 runs from the main station to the airport (11 minutes) on the screen. */
    private static List<String> s1Departures(String screen) {
        List<String> deps = new ArrayList<>();
        Matcher row = Pattern.compile("\\[(\\d\\d:\\d\\d)\\]\\[\\d\\d:\\d\\d\\]\\[-\\]\\[0:11\\]\\[S 1 / Flughafen Talstadt\\]").matcher(screen);
        while (row.find()) {
            deps.add(row.group(1));
        }
        return deps;
    }

    @Test
    public void anOfflineSearchShowsTheRunsOfThePlanMarkedOffline() {
        start();
        int asked = searchOffline("Talstadt Hauptbahnhof", "Flughafen Talstadt");
        assertTrue(driver.texts(), driver.texts().contains("[Talstadt Hauptbahnhof][Flughafen Talstadt][- Offline -]"));
        // The plan's S 1 leaves the main station at 05:19 and every 20 minutes until 23:19.
        int dep = 5 * 60 + 19;
        while (dep < asked && dep < 23 * 60 + 19) {
            dep += 20;
        }
        dep = dep < asked ? 5 * 60 + 19 : dep;
        assertEquals(driver.texts(), String.format("%02d:%02d", dep / 60, dep % 60), s1Departures(driver.texts()).get(0));
    }

    @Test
    public void laterConnectionsFollowTheLastOneShown() {
        start();
        searchOffline("Talstadt Hauptbahnhof", "Flughafen Talstadt");
        List<String> before = s1Departures(driver.texts());
        driver.click("Later connections");
        assertTrue(driver.runUntil(() -> s1Departures(driver.texts()).size() > before.size()));
        assertEquals(before, s1Departures(driver.texts()).subList(0, before.size()));
    }

    @Test
    public void withoutNetworkTheSearchGoesOfflineAndTheKernelResolvesTheTypedStop() {
        start();
        driver.type("From", "Talstadt Hauptbahnhof");
        driver.type("To", "Sportp");
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[0:11][STR 1 / Sportpark]")));
        assertTrue(driver.texts(), driver.texts().contains("[Talstadt Hauptbahnhof][Sportpark][- Offline -]"));
        assertEquals("No internet connection. Searching offline.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOfflineDepartureBoardListsTheRunsLeavingTheStop() {
        start();
        driver.click("Departures");
        driver.runUntil(() -> driver.page() instanceof DepartureRequestForm);
        driver.type("Stop  ", "Südfri");
        driver.pick("Südfriedhof");
        driver.menu("Search offline");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[To Talstadt Nord]")));
        String screen = driver.texts();
        // Südfriedhof ends STR 4 one way and starts it the other: only the runs to Talstadt Nord leave it.
        assertTrue(screen, screen.contains("[Südfriedhof]") && screen.contains("[- Offline -]") && !screen.contains("[To Südfriedhof]"));
    }

    @Test
    public void aPlanFolderWithoutAPlanShowsThatThePlanIsMissing() {
        // the plan folder on the external storage goes before the plan the app ships
        assertTrue(new File(Environment.getExternalStorageDirectory(), "talnolor/pooldir").mkdirs());
        driver = AppDriver.launch();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("No timetable in ")));
        driver.click("OK");
        assertTrue(driver.runUntil(() -> "Offline timetable missing or damaged.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("Welcome"))); // the start goes on
    }
}
