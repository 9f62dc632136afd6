/*
 * Drives the app through the news screens with Robolectric while a local TimetableServer serves
 * the news feed, checking unread counts, read marks, unsubscribing and subscribing, a republished
 * item, numeric character references and a refused feed. Every test calls openNews first, which
 * starts the server and the app into the shared server and driver fields. serve swaps the running
 * server for one that reads an edited copy of the data directory named by the talnolor.server.data
 * property. stop undoes both after each test.
 */
package de.talnolor.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.server.TimetableServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News: from the connection form's news row to the channel list and a channel's items, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RssChannelListScreenTest {

    /**
     * The same port ServerRule starts its server on.
     */
    private static final int PORT = 18380;
    /**
     * Replaced by serve with a new server, so stop acts on whichever server is current.
     */
    private TimetableServer server;
    private AppDriver driver;

    /**
     * Runs after each test: stops the server and clears the data property, so a later start does
     * not read a temporary copy.
     */
    @After
    public void stop() {
        server.stop();
        System.clearProperty("talnolor.server.data");
    }

    /** Starts the server and the app, opens the news list from the connection form and waits until it is loaded. */
    private void openNews() {
        // The server goes first so that the news request the app sends finds it listening.
        server = TimetableServer.start(PORT);
        driver = AppDriver.form();
        driver.click("News");
        // the list may show before the request's progress dialog has closed
        assertTrue(driver.texts(), driver.runUntil(
                () -> driver.texts().contains("[Service news") && !driver.texts().contains("| dialog:")));
    }

    /** Restarts the server on a copy of its data in which news.txt has this text replaced. */
    private void serve(String text, String replacement) throws IOException {
        // The old server has to free the port before the new one is started on PORT.
        server.stop();
        Path data = Files.createTempDirectory("news");
        // Files.list holds the directory open, hence the try-with-resources; the cast to Iterable
        // lets a for loop copy each entry into the temporary directory.
        try (var files = Files.list(Path.of("stubs/server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        Path news = data.resolve("news.txt");
        // This replaces every occurrence; if the text is absent the file is written back unchanged
        // and the test fails at its next await.
        Files.writeString(news, Files.readString(news).replace(text, replacement));
        // Set before start so that the new server reads the edited copy.
        System.setProperty("talnolor.server.data", data.toString());
        server = TimetableServer.start(PORT);
    }

    /**
     * Runs the app until the screen texts contain the text; the failure message shows what was on
     * screen instead.
     */
    private void await(String text) {
        assertTrue(text + " in " + driver.texts(), driver.runUntil(() -> driver.texts().contains(text)));
    }

    @Test
    public void channelsShowTheirUnreadItemsNewestFirstAndReadingCountsDown() {
        openNews();
        // The number in parentheses is the channel's unread count, and a channel without one shows
        // no count.
        await("[Service news (3)][Changes to timetables and stops][Construction works (2)][Subscribed, ");
        driver.click("Service news (3)");
        // Newest item first, each title marked with a leading "* " while unread and followed by
        // its time.
        await("[* T 4: Marktplatz stop closed][10.12.2026 07:15][* Lift at Talstadt Hauptbahnhof back in service]"
                + "[03.12.2026 16:40][* New timetable from 13 December][30.11.2026 09:00]");
        assertFalse("a fixed channel can't be unsubscribed", driver.texts().contains("Unsubscribe"));

        // Opening an item marks it read, so back in the list its star is gone and the channel's
        // count drops from 3 to 2.
        driver.click("* Lift at Talstadt Hauptbahnhof back in service");
        await("<b>Lift at Talstadt Hauptbahnhof back in service</b><br><br>The lift to platforms 5 and 6 works again.");
        driver.click("Back");
        await("[Lift at Talstadt Hauptbahnhof back in service]");
        driver.back();
        await("[Service news (2)]");

        driver.click("Service news (2)");
        await("[* T 4");
        // This clears every star in the open channel, so the count vanishes from the channel's row
        // in the list.
        driver.menu("Mark all as read");
        await("[T 4: Marktplatz stop closed][10.12.2026 07:15][Lift");
        driver.back();
        await("[Service news][Changes to timetables and stops][Construction works (2)]");
        // Opened again, the list is built from the record store.
        driver.back();
        // Waits for the connection form before its News row is clicked again.
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        driver.click("News");
        await("[Service news][Changes to timetables and stops][Construction works (2)]");
    }

    @Test
    public void anOpenChannelIsUnsubscribedAndSubscribedAgain() {
        openNews();
        // Unlike the service news above, this channel offers Unsubscribe.
        driver.click("Construction works (2)");
        await("[Unsubscribe]");
        driver.click("Unsubscribe");
        await("Unsubscribe from this channel?");
        driver.click("Yes");
        // Unsubscribed, the count is gone and the subtitle reads Not subscribed; subscribing again
        // brings back the count of 2.
        await("[Construction works][Not subscribed, Building sites and replacement buses]");
        driver.click("Construction works");
        await("Subscribe to this channel?");
        driver.click("Yes");
        await("[Construction works (2)][Subscribed, Building sites and replacement buses]");
    }

    @Test
    public void aRepublishedItemIsUnreadAgain() throws Exception {
        openNews();
        driver.click("Service news (3)");
        await("[* T 4");
        driver.menu("Mark all as read");
        await("[T 4");
        // The item keeps its id but gets a later time and a new title; the test expects it to be
        // sorted first and unread again, so the count goes from 0 to 1.
        serve("2026-12-03 16:40|svc-2612-lift|info|Lift", "2026-12-14 08:00|svc-2612-lift|info|No lift");
        driver.click("Refresh");
        await("[* No lift at Talstadt Hauptbahnhof back in service][14.12.2026 08:00][T 4: Marktplatz stop closed]");
        driver.back();
        await("[Service news (1)]");
    }

    @Test
    public void numericReferencesInAnItemsTextShowAsTheirCharacters() throws Exception {
        openNews();
        driver.click("Service news (3)");
        await("[* T 4");
        // This adds a hex reference above U+FFFF, which has to come out as a surrogate pair, and a
        // decimal reference with no closing ';'.
        serve("|Lift at Talstadt Hauptbahnhof back in service|The lift", "|Lift works|The lift &#x1F686; &#5");
        driver.click("Refresh");
        await("[* Lift works]");
        driver.click("* Lift works");
        // the train shows as one character; a reference without ';' stays as sent
        await("<b>Lift works</b><br><br>The lift \uD83D\uDE86 &#5 to platforms 5 and 6 works again.");
    }

    @Test
    public void aFeedWithAnUntitledItemIsRefused() throws Exception {
        openNews();
        driver.click("Construction works (2)");
        await("[Unsubscribe]");
        // Empties one item's title in the construction channel's feed.
        serve("|B 42 diverted at Goetheplatz|", "||");
        // An open channel keeps what it had stored.
        driver.click("Refresh");
        await("Invalid news data: works");
        driver.click("Back");
        await("[* RE 7: delays between Eichenau and Talstadt Nord][12.12.2026 18:00][* B 42 diverted at Goetheplatz]");
        // The list drops it.
        driver.back();
        await("[Construction works (2)]");
        driver.click("Refresh");
        await("Invalid news data: works");
        driver.click("Back");
        await("[Service news (3)][Changes to timetables and stops][Journey]");
    }
}
