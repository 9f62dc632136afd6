package de.talnolor.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.StationStore;
import de.talnolor.server.TimetableServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored places of a station field: found by a prefix, renamed, deleted, all deleted. */
@RunWith(RobolectricTestRunner.class)
public class LocationFinderViewTest {

    @Test
    public void aStoredStationIsFoundByItsPrefixRenamedAndDeleted() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.launch();
            driver.runUntil(() -> driver.texts().contains("Welcome"));
            driver.click("Back");
            driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
            driver.click("From");
            driver.type("Rath");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Rathaus]")));

            // A long press offers edit and delete for a stored place only.
            driver.longClickRow("Rathaus");
            driver.click("Edit");
            driver.click("Rathaus");
            driver.type(" Nord");
            driver.click("OK");
            assertTrue(driver.texts(), driver.runUntil(
                    () -> driver.texts().contains("[Location \"Rathaus\" will be renamed to \"Rathaus Nord\". OK?]")));
            driver.click("Yes");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Rathaus Nord]")));
            assertTrue(StationStore.hasStation("Rathaus Nord") && !StationStore.hasStation("Rathaus"));

            driver.longClickRow("Rathaus Nord");
            driver.click("Delete");
            driver.runUntil(() -> driver.texts().contains("[Yes]"));
            driver.click("Yes");
            assertTrue(driver.texts(), driver.runUntil(() -> !driver.texts().contains("[Rathaus Nord]")));
            assertFalse(StationStore.hasStation("Rathaus Nord"));

            assertTrue(StationStore.hasStation("Marktplatz"));
            driver.menu("Delete all");
            driver.runUntil(() -> driver.texts().contains("[Yes]"));
            driver.click("Yes");
            assertTrue(driver.runUntil(() -> StationStore.getStations(null).isEmpty()));
        } finally {
            server.stop();
        }
    }
}
