/*
 * Checks that every main menu entry opens its screen, once through the "More" tab and once through
 * the options menu with the tab bar turned off, and that About shows the app's description. The
 * second test swaps Talnolor.config for a copy of the bundled config with ENABLE_MENU_BAR set to 0
 * and puts the parsed config back afterwards.
 */
package de.talnolor.main;

import static org.junit.Assert.assertTrue;

import de.talnolor.android.jerusalem.R;
import de.talnolor.ui.LocationFinderView;

import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu (tab "More", or the options menu without the tab bar): each entry leads to its screen; About. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuScreenTest {

    /** The about dialog: name, version and description, the offline data's search engine, the note. */
    private static boolean about(String texts) {
        // The dialog text is matched as HTML with br tags, so a change in its markup fails the
        // check as well.
        return texts.contains("Talnolor 1.0<br><br>Journeys, departures and stops in and around Talstadt.<br><br>")
                && texts.contains("<b>Offline data</b><br>Search engine version:<br>V1.0 (stand-in)")
                && texts.contains("All information without guarantee.");
    }

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void mainTabEntriesLeadToTheirScreens() {
        AppDriver driver = AppDriver.form();
        // Pairs of entry label and the page class it must open.
        Object[][] entries = {{"Favourites", FavoritesMenu.class}, {"My alerts", PushSubscriptionsScreen.class},
                {"Nearby", LocationFinderView.class}, {"Settings", SettingsScreen.class}, {"Journey", ConnectionRequestScreen.class}};
        for (Object[] entry : entries) {
            // Each entry leaves the menu, so "More" is clicked again before the next one.
            driver.click("More");
            driver.runUntil(() -> driver.page() instanceof MainMenuScreen);
            driver.click((String) entry[0]);
            assertTrue(entry[0] + ": " + driver.page(), driver.runUntil(() -> ((Class<?>) entry[1]).isInstance(driver.page())));
        }
        driver.click("More");
        driver.runUntil(() -> driver.page() instanceof MainMenuScreen);
        driver.click("About");
        assertTrue(driver.texts(), driver.runUntil(() -> about(driver.texts())));
    }

    @Test
    public void withoutTheTabBarTheOptionsMenuLeadsToTheScreens() throws Exception {
        // Parses the bundled raw config; the copy is changed so the parsed table stays intact for
        // the finally block.
        Hashtable full = StringUtils.parseProperties(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config).readAllBytes());
        Hashtable config = new Hashtable(full);
        config.put("ENABLE_MENU_BAR", "0");
        // Set before AppDriver.form(), so the app starts without the tab bar.
        Talnolor.config = config;
        try {
            AppDriver driver = AppDriver.form();
            // In the options menu "History" opens FavoritesMenu and "Nearby" opens
            // LocationMenuScreen, where the tab opens LocationFinderView.
            Object[][] entries = {{"History", FavoritesMenu.class}, {"Nearby", LocationMenuScreen.class},
                    {"Departures", DepartureRequestForm.class}, {"Settings", SettingsScreen.class}, {"Journey", ConnectionRequestScreen.class}};
            for (Object[] entry : entries) {
                driver.menu((String) entry[0]);
                assertTrue(entry[0] + ": " + driver.page(), driver.runUntil(() -> ((Class<?>) entry[1]).isInstance(driver.page())));
            }
            driver.menu("About");
            assertTrue(driver.texts(), driver.runUntil(() -> about(driver.texts())));
        } finally {
            // Restores the parsed file, not the object held before the test.
            Talnolor.config = full;
        }
    }
}
