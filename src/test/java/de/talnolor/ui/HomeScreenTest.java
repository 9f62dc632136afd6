/*
 * Drives the home tab through AppDriver against the server that ServerRule provides, and checks
 * three kinds of request. A request typed or spoken as one line is turned into a search. Going
 * back shows the form filled with what the line was parsed into. Favourites marked from the
 * history are listed nearest first by the current GPS fix. Every wait goes through
 * driver.runUntil, which polls a condition, and driver.texts(), which renders the screen as
 * bracketed text; texts() is also passed as the assertion message, so a failure prints the screen.
 */
package de.talnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionOverview;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureOverview;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.ServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The home tab: a journey or board asked for in one line of text, typed or spoken. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * As a JUnit rule it wraps each test, including openHome, so the server is in place before the
     * first click.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * This is a field rather than a local because the favourites test replaces it with
     * driver.restart(); the lambdas read the field and so follow the new driver.
     */
    private AppDriver driver;

    @Before
    public void openHome() {
        // Every test starts from the connection form and then moves to the home tab.
        driver = AppDriver.form();
        home();
    }

    @Test
    public void typedJourneyFillsTheFormAndSearches() {
        driver.type("from Talstadt Hbf to Flughafen at 8:15");
        driver.enter();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionOverview
                && driver.texts().contains("[Talstadt Hauptbahnhof][Flughafen Talstadt]") && driver.texts().contains("[Later connections]")));
        // Going back shows what the line was parsed into: "Talstadt Hbf" becomes the full station
        // name and "8:15" becomes 08:15 as a departure time.
        driver.back();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen));
        assertTrue(driver.texts(), driver.texts().contains("[hint: Talstadt Hauptbahnhof][From][hint: Flughafen Talstadt][To]"));
        assertTrue(driver.texts(), driver.texts().contains("[Time][08:15][Departure]"));
    }

    @Test
    public void spokenBoardRequestOpensTheBoard() {
        // The mic button starts speech recognition for a result; Robolectric only records that
        // start, so the test can inspect it and answer it.
        driver.app.findViewById(R.id.buttonMic).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(driver.app).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Hands back one recognised phrase as if the recognizer had returned it; EXTRA_RESULTS is
        // put as an ArrayList of strings.
        shadowOf(driver.app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Abfahrten Marktplatz"))));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureOverview
                && driver.texts().contains("[Departures][Marktplatz]") && driver.texts().contains("[Later departures]")));
        driver.back();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureRequestForm));
        assertTrue(driver.texts(), driver.texts().contains("[hint: Marktplatz]"));
    }

    @Test
    public void textTheServerCannotReadShowsNothingFound() {
        driver.type("hello world");
        driver.enter();
        // The error arrives as a dialog whose message is HTML, so the regex allows any text
        // between "<html>" and "Nothing found.".
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().matches(".*dialog: \\[Error]\\[<html>.*Nothing found\\..*")));
    }

    /** The home tab, once it is shown and waits for a position. */
    private void home() {
        driver.click("Home");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof HomeScreen));
    }

    /** A search from the home tab's field, cleared first (it keeps the last one). */
    private void search(String text) {
        home();
        // The field keeps the last search, so it is cleared before typing, or the new text would
        // be appended to the old.
        driver.app.findViewById(R.id.buttonDel).performClick();
        driver.type(text);
        driver.enter();
        // Waits only for a result list, whichever stations it shows.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionOverview
                && driver.texts().contains("[Later connections]")));
    }

    @Test
    public void favouritesNearestFirstOpenTheirSearch() {
        // Two searches, with "von ... nach" and "to" wording, put two rows into the history.
        search("von Universität nach Talstadt Nord");
        search("Bergheim Bf to Eichenau");
        driver.click("Favourites");
        driver.click("History");
        // A history row shows start and target on two lines, joined here by a newline.
        for (String row : new String[] {"Universität\nTalstadt Nord", "Bergheim Bahnhof\nEichenau"}) {
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + row + "]")));
            driver.longClick(row);
            // The long press opens the row's menu, where the mark-as-favourite command is found by
            // its localised text.
            driver.click(Localizer.getText("CMD_MARKFAV"));
        }
        home();
        // A fix at Bergheim Bahnhof puts that favourite first.
        driver.gpsFix(48.5750, 9.7963, 20); // at Bergheim Bahnhof
        assertTrue(driver.texts(), driver.runUntil(() -> favourites().equals("[Bergheim Bahnhof -> Eichenau, Universität -> Talstadt Nord]")));
        // The favourites must outlive the restart.
        driver = driver.restart();
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        // The fix is given before the home tab opens, so the tab finds it at once.
        driver.gpsFix(48.6335, 9.8140, 20); // at Universität: the phone's last fix, taken at once
        home();
        // With the fix now at Universität, the order of the two favourites is reversed.
        assertTrue(driver.texts(), driver.runUntil(() -> favourites().equals("[Universität -> Talstadt Nord, Bergheim Bahnhof -> Eichenau]")));
        driver.click("Universität -> Talstadt Nord");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionOverview
                && driver.texts().contains("[Universität][Talstadt Nord]") && driver.texts().contains("[Later connections]")));
    }

    /** The rows the favourites list holds, as it shows them. */
    private String favourites() {
        ListView list = driver.app.findViewById(R.id.listviewFavorites);
        List<CharSequence> rows = new ArrayList<>();
        // With no adapter set the list yields "[]"; each row view is built fresh (null
        // convertView) and read as a TextView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        return rows.toString();
    }
}
