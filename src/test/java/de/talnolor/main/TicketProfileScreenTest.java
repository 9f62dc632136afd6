/*
 * Checks buying a ticket from a connection's detail page under Robolectric, with the ServerRule
 * server. The ticket profile set in Settings goes into the request, and the URL the server returns
 * is opened with ACTION_VIEW; a server that can't be reached shows an error and starts no browser.
 * details() stores a history search, runs it again, opens the first connection and returns that
 * page's texts. DEPARTURE takes the date and time from those texts to build the expected URL.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying a ticket for a connection: the request carries the connection and the ticket profile kept in
 * the settings, and the shop page the server answers with opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketProfileScreenTest {

    /** The details of a connection: its date and the departure from Eichenau. */
    private static final Pattern DEPARTURE = Pattern.compile("\\[(\\d\\d)\\.(\\d\\d)\\.(\\d{4})\\].*?\\[(\\d\\d):(\\d\\d)\\]\\[Eichenau\\]");

    /**
     * Starts the server before each test and stops it after; the second test stops it early
     * itself.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;

    @Before
    public void start() {
        driver = AppDriver.form();
    }

    /** Eichenau to Talstadt Nord (RE 7), searched again from the history: the first connection's details. */
    private String details() {
        // Stored the way the connection search stores it, so that History lists this pair.
        FavoritesMenu.storeFavorite(new TripRequest(StationStore.findStation("Eichenau"),
                StationStore.findStation("Talstadt Nord"), new TalnolorDateTime()));
        driver.click("Favourites");
        driver.runUntil(() -> driver.page() instanceof FavoritesMenu && driver.texts().contains("[History]"));
        driver.click("History");
        driver.runUntil(() -> driver.texts().contains("[Eichenau\nTalstadt Nord]"));
        driver.click("Eichenau\nTalstadt Nord");
        // The hint appears once the form holds the stored destination.
        driver.runUntil(() -> driver.texts().contains("[hint: Talstadt Nord]"));
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[RE 7 / Waldbrunn]")));
        // The first bracketed hh:mm on the result page is taken as the first connection's time,
        // and clicking it opens that connection's details.
        Matcher first = Pattern.compile("\\[(\\d\\d:\\d\\d)\\]").matcher(driver.texts());
        assertTrue(first.find());
        driver.click(first.group(1));
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
        return driver.texts();
    }

    @Test
    public void theTicketRequestOpensTheUrlTheServerBuiltFromThatConnection() {
        driver.click("More");
        driver.runUntil(() -> driver.page() instanceof MainMenuScreen);
        driver.click("Settings");
        driver.runUntil(() -> driver.page() instanceof SettingsScreen);
        driver.click("Ticket profile");
        driver.runUntil(() -> driver.page() instanceof TicketProfileScreen);
        // Sets first class and makes the second traveller a child with a railcard; the first
        // traveller keeps the adult default, as the assertion below shows.
        driver.click("Class");
        driver.click("1st class");
        driver.click("2. Traveller");
        driver.click("Child");
        driver.click("Railcard 50, 2nd class");
        driver.back();
        assertTrue(driver.texts(), driver.texts().contains("[Class][< 1st class >][1. Traveller][< 1 Adult, No discount >]"
                + "[2. Traveller][< 1 Child, Railcard 50, 2nd class >]"));
        driver.back();
        driver.runUntil(() -> driver.page() instanceof SettingsScreen);

        Matcher dep = DEPARTURE.matcher(details());
        assertTrue(driver.texts(), dep.find());
        driver.click("Buy ticket");
        // peek leaves the started intent queued, so the next line can take it.
        assertTrue(driver.texts(), driver.runUntil(() -> shadowOf(driver.app).peekNextStartedActivity() != null));
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // dep is rebuilt from DEPARTURE's groups 3, 2, 1, 4 and 5 as year, month, day, hour and
        // minute, with spaces encoded as %20.
        assertEquals("http://127.0.0.1:18380/shop/ticket?from=Eichenau&to=Talstadt%20Nord&dep=" + dep.group(3) + dep.group(2)
                + dep.group(1) + dep.group(4) + dep.group(5) + "&class=1&travellers=E0,K4&trains=RE%207", browser.getDataString());
    }

    @Test
    public void aTicketServerOutOfReachShowsTheErrorAndOpensNoBrowser() {
        details();
        // Stopped only after the details are shown, so only the ticket request finds no server.
        server.get().stop();
        driver.click("Buy ticket");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Connection error]")));
        driver.click("Back");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
        // No activity was queued, so the error path started no browser.
        assertNull(shadowOf(driver.app).peekNextStartedActivity());
    }
}
