/*
 * Chooses Talstadt Hauptbahnhof from the Nearby tab's place search against a TimetableServer on
 * port 18380, then opens its site plan. A LanguageChooserForm lists the plan's levels. Picking
 * "Platforms" must yield a page of tile images whose URLs name the plan, the level, the zoom and
 * the tile index.
 */
package de.talnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.main.AppDriver;
import de.talnolor.main.LanguageChooserForm;
import de.talnolor.main.LocationMenuScreen;
import de.talnolor.server.TimetableServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The site plan of a station: its levels to choose from, then the chosen level's tiles from the server. */
@RunWith(RobolectricTestRunner.class)
public class TileMapViewTest {

    @Test
    public void theChosenLevelOfAStationsSitePlanLoadsItsTiles() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.form();
            driver.click("Nearby");
            driver.runUntil(() -> driver.page() instanceof LocationMenuScreen);
            // The station is found through the place search, and only then is "Site plan" offered.
            driver.click("Choose place");
            driver.type("Hbf");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Talstadt Hauptbahnhof]")));
            driver.click("Talstadt Hauptbahnhof");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Site plan]")));

            driver.click("Site plan");
            // The level list reuses the chooser form, showing the levels Station hall and
            // Platforms.
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof LanguageChooserForm
                    && driver.texts().contains("[Station hall][Platforms]")));
            driver.click("Platforms");
            // 300 x 120 m at 2 pixels a metre: three tiles of 256 pixels across, one down.
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("<img")));
            String page = driver.texts();
            String tile = "<img src=\"http://127.0.0.1:18380/bin/plan.exe/tile?plan=9100001&level=1&zoom=2&tile=";
            // The three tiles across are indexed 0, 1 and 2 and fill the one table row before the
            // table closes.
            assertTrue(page, page.contains("<tr><td>" + tile + "0\" /></td><td>" + tile + "1\" /></td><td>" + tile + "2\" /></td></tr></table>"));
            // Splitting on "<img" gives one piece more than the number of images, so exactly three
            // tiles means the single row and nothing else.
            assertEquals(page, 3, page.split("<img").length - 1);
        } finally {
            server.stop();
        }
    }
}
