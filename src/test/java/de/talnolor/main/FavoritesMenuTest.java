/*
 * End-to-end Robolectric tests of the favourites tab, driven through an AppDriver against the test
 * server. Each test starts from one search made in the setup, so its route is in the history.
 * Tests then star it, delete entries, rerun or reverse it, restart the app to see what persists,
 * and build a launcher shortcut from the favourite. Most steps wait with runUntil on the page
 * class or on bracketed texts in driver.texts(), since screens fill in asynchronously.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.talnolor.ui.Localizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searches kept as history, starred as favourites, reopened, rerun and deleted from the favourites
 * tab; shortcuts made from a favourite for the launcher, and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesMenuTest {

    /**
     * The history and favourites row for the setup search: origin and destination on two lines of
     * one text, matched in texts() as "[" + ROW + "]".
     */
    private static final String ROW = "Universität\nTalstadt Nord";

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;

    @Before
    public void searchOnce() {
        // A fresh driver on the connection form for each test, so each test's history holds the
        // setup search.
        driver = AppDriver.form();
        search("Universität", "Talstadt Nord");
    }

    private void search(String from, String to) {
        driver.click("Journey");
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        driver.type("From", from);
        driver.type("To", to);
        driver.click("Search");
        // Waits for the overview before returning; the texts are the failure message, so a failed
        // wait shows what the screen held.
        assertTrue(driver.texts(), overview(driver));
    }

    private static boolean overview(AppDriver d) {
        // Waits for the CON_AFTER text as well as the page class, so a ConnectionOverview that has
        // not yet shown that text does not count.
        return d.runUntil(() -> d.page() instanceof ConnectionOverview && d.texts().contains(Localizer.getText("CON_AFTER")));
    }

    /** The favourites tab once it has loaded, then its history with the search made. */
    private void history() {
        driver.click("Favourites");
        // Waits for the favourites tab's FAV_DESCR_ADD text before clicking History, so the click
        // finds the tab's loaded content.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + Localizer.getText("FAV_DESCR_ADD") + "]")));
        driver.click("History");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + ROW + "]")));
    }

    private void star(String row) {
        // The long click opens the row's context menu, where CMD_MARKFAV stars the entry.
        driver.longClick(row);
        driver.click(Localizer.getText("CMD_MARKFAV"));
    }

    @Test
    public void aStarredSearchIsAFavouriteAfterARestartAndRunsAgain() {
        history();
        star(ROW);
        // Back from the history to the favourites list, which must now show the starred row.
        driver.back();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + ROW + "]")));

        // restart replaces the driver, so the later checks only pass if the favourite was kept
        // across the restart.
        driver = driver.restart();
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        driver.click("Favourites");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + ROW + "]")));
        driver.click(ROW);
        assertTrue(driver.texts(), overview(driver));
        // Origin before destination in the overview: the favourite reran the search unchanged.
        assertTrue(driver.texts(), driver.texts().contains("[Universität][Talstadt Nord]"));
    }

    @Test
    public void fromTheHistoryASearchReopensInTheFormForTheReturnTrip() {
        history();
        driver.click(ROW);
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen));
        // CMD_CR_BACKCON swaps the form's fields; the overview below shows Talstadt Nord first.
        driver.menu(Localizer.getText("CMD_CR_BACKCON"));
        driver.click("Search");
        assertTrue(driver.texts(), overview(driver));
        assertTrue(driver.texts(), driver.texts().contains("[Talstadt Nord][Universität]"));
    }

    @Test
    public void deletingOneEntryKeepsTheOthersAndDeleteAllEmptiesTheList() {
        // A second search gives the history two entries, so deleting one can be checked against
        // the other.
        search("Bergheim Kirche", "Eichenau");
        history();
        driver.longClick("Bergheim Kirche\nEichenau");
        driver.click(Localizer.getText("CMD_DELETE"));
        driver.click(Localizer.getText("CMD_YES"));
        // One wait for both conditions: Eichenau gone and the setup row still listed.
        assertTrue(driver.texts(), driver.runUntil(() -> !driver.texts().contains("Eichenau") && driver.texts().contains(ROW)));

        driver.menu(Localizer.getText("CMD_DELETEALL"));
        driver.click(Localizer.getText("CMD_YES"));
        // HISTORY_DESCR_ADD is the text this test waits for once the list is empty; the row must
        // be gone as well.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("HISTORY_DESCR_ADD"))));
        assertFalse(driver.texts(), driver.texts().contains(ROW));
    }

    @Test
    public void theDepartureFormsFavouritesAreItsStarredBoards() {
        driver.click("Departures");
        driver.runUntil(() -> driver.page() instanceof DepartureRequestForm);
        driver.type("Stop  ", "Talstadt Hauptbahnhof");
        driver.click("Search");
        // The departure board for Talstadt Hauptbahnhof joins the connection search in the
        // history, and both are starred below.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureOverview));
        history();
        star(ROW);
        star("Talstadt Hauptbahnhof");
        // Hashtable.put returns the previous value, which the finally block puts back so later
        // tests see the original setting.
        Object menuBar = Talnolor.config.put("ENABLE_MENU_BAR", "0"); // without the bar the forms have their own buttons
        try {
            driver = driver.restart();
            driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
            driver.click("Departures");
            driver.runUntil(() -> driver.page() instanceof DepartureRequestForm);
            driver.click("Favourites");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof FavoritesMenu
                    && driver.texts().contains("[Talstadt Hauptbahnhof]")));
            // The departure form's favourites list the starred board but not the starred
            // connection.
            assertFalse(driver.texts(), driver.texts().contains(ROW));
        } finally {
            Talnolor.config.put("ENABLE_MENU_BAR", menuBar);
        }
    }

    /** Stars the search, then picks it in the launcher's "create shortcut" screen: the shortcut's intent. */
    private Intent shortcut(boolean searchAtOnce) {
        history();
        star(ROW);
        // The launcher's create-shortcut intent must resolve to Talnolor, and a second driver is
        // started with it as the launcher would.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        assertEquals(Talnolor.class.getName(), driver.app.getPackageManager().resolveActivity(create, 0).activityInfo.name);
        AppDriver launcher = AppDriver.start(create);
        assertTrue(launcher.texts(), launcher.runUntil(() -> launcher.texts().contains("[" + ROW + "]")));
        launcher.click(ROW);
        assertTrue(launcher.texts(), launcher.runUntil(() -> launcher.texts().contains(Localizer.getText("SHE_SEARCH"))));
        // Clicking SHE_SEARCH flips that option, so it is left untouched when the shortcut should
        // search at once.
        if (!searchAtOnce) {
            launcher.click(Localizer.getText("SHE_SEARCH"));
        }
        launcher.click(Localizer.getText("CMD_VERIFY"));
        // The picker ends with RESULT_OK and a result holding the shortcut's name and the intent
        // it launches.
        assertEquals(Activity.RESULT_OK, shadowOf(launcher.app).getResultCode());
        Intent result = shadowOf(launcher.app).getResultIntent();
        assertEquals(Localizer.getText("SHE_DEFAULT"), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        return result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    @Test
    public void aShortcutRunsTheSearchItWasMadeFrom() {
        // The returned intent alone reproduces the search: the new driver lands on the overview
        // with the same route.
        AppDriver opened = AppDriver.start(shortcut(true));
        assertTrue(opened.texts(), overview(opened));
        assertTrue(opened.texts(), opened.texts().contains("[Universität][Talstadt Nord]"));
    }

    @Test
    public void aShortcutWithoutSearchOpensTheFilledForm() {
        // With the option flipped off the shortcut opens the form already filled, and only the
        // Search click runs it.
        AppDriver opened = AppDriver.start(shortcut(false));
        assertTrue(opened.runUntil(() -> opened.page() instanceof ConnectionRequestScreen));
        opened.click("Search");
        assertTrue(opened.texts(), overview(opened));
        assertTrue(opened.texts(), opened.texts().contains("[Universität][Talstadt Nord]"));
    }
}
