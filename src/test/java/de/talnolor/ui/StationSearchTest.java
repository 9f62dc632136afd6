package de.talnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.server.TimetableServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start field of the connection form finds stations through the location search. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {

    @Test
    public void typingInTheStartFieldListsTheMatchingStationsAndANameMatchingNothingFindsNothing() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.form();
            driver.click("From");
            assertTrue(driver.page() instanceof LocationFinderView);
            driver.type("Markt");
            // The list of all stored stations gives way to those a word of which starts with the text
            // (Marktplatz), then the server's answer adds Am Gänsemarkt.
            assertTrue(driver.texts(), driver.runUntil(
                    () -> driver.texts().contains("[Am Gänsemarkt]") && !driver.texts().contains("[Am Stadtpark]")));
            String list = driver.texts();
            assertTrue(list, list.contains("[Marktplatz]")); // stored and found: one row
            assertEquals(list, list.indexOf("[Marktplatz]"), list.lastIndexOf("[Marktplatz]"));

            driver.click("Am Gänsemarkt");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen));
            assertTrue(driver.texts(), driver.texts().contains("[hint: Am Gänsemarkt]"));

            // A name that matches nothing: confirmed as a place ("Enter place"), the search answers so.
            driver.click("From");
            driver.type("qqq");
            driver.menu("Enter place");
            driver.click("Confirm");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("Nothing found.")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheStartFieldSaysTheRequestFailed() {
        AppDriver driver = AppDriver.form(); // no server on the configured port
        driver.click("From");
        driver.type("Gänse");
        String error = Localizer.getText("INET_ERR_2");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[" + error + "]")));
    }
}
