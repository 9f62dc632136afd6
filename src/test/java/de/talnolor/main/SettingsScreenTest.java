package de.talnolor.main;

import static org.junit.Assert.assertTrue;

import de.talnolor.ui.Localizer;
import de.talnolor.ui.RecordStoreCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the main menu: language, font size, home address and the reset of all data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;

    @Before
    public void start() {
        driver = AppDriver.form();
    }

    private void open(String tab, String entry, Class<?> screen) {
        Object before = driver.page();
        driver.click(tab);
        // the new page may fill its list on a thread: wait for the entry
        driver.runUntil(() -> driver.page() != before && driver.texts().contains("[" + entry + "]"));
        driver.click(entry);
        driver.runUntil(() -> screen.isInstance(driver.page()));
    }

    @Test
    public void switchingTheLanguageShowsTheOtherLanguagesTexts() {
        Object offlineData = Talnolor.config.put("USE_OFFLINE_DATA", "0"); // with the search kernel the app asks to restart first
        try {
            open("More", "Settings", SettingsScreen.class);
            driver.click("Language");
            driver.runUntil(() -> driver.texts().contains("[Deutsch]"));
            driver.click("Deutsch");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Verbindung][Start][Ziel]")));
            open("Mehr", "Einstellungen", SettingsScreen.class);
            assertTrue(driver.texts(), driver.texts().contains("[Sprache][Deutsch]"));
        } finally {
            // The texts are a static that the next test's start keeps: back to the device's language.
            RecordStoreCache.delete("i18n");
            Localizer.loadDefaultLocale();
            Talnolor.config.put("USE_OFFLINE_DATA", offlineData);
        }
    }

    @Test
    public void resetRemovesStoredSearches() {
        // A search is stored as the connection search stores it.
        FavoritesMenu.storeFavorite(new TripRequest(StationStore.findStation("Eichenau"),
                StationStore.findStation("Talstadt Nord"), new TalnolorDateTime()));
        open("Favourites", "History", FavoritesMenu.class);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Eichenau\nTalstadt Nord]")));
        open("More", "Settings", SettingsScreen.class);
        driver.click("Reset");
        driver.runUntil(() -> driver.texts().contains("[Yes]"));
        driver.click("Yes");
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        driver.click("Back");
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        open("Favourites", "History", FavoritesMenu.class);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Your recent searches appear here.]")));
    }

    @Test
    public void fontSizeAndHomeAddressAreKeptAndShown() {
        open("More", "Settings", SettingsScreen.class);
        assertTrue(driver.texts(), driver.texts().contains("[Font size][Medium]") && driver.texts().contains("[Home address][-]"));
        driver.click("Font size");
        driver.runUntil(() -> driver.texts().contains("[Large]"));
        driver.click("Large");
        // The app starts anew with the new size.
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        open("More", "Settings", SettingsScreen.class);
        driver.click("Home address");
        driver.runUntil(() -> driver.texts().contains("[Eichenau]"));
        driver.click("Eichenau");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Font size][Large]") && driver.texts().contains("[Home address][Eichenau]")));
    }
}
