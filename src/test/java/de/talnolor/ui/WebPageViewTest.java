package de.talnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.server.TimetableServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "on time" tab shows the INFO_URL page; the install and the tab's visit reach the server as usage hits. */
@RunWith(RobolectricTestRunner.class)
public class WebPageViewTest {

    @Test
    public void onTimeTabShowsTheInfoPageAndCountsTheVisit() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.launch();
            driver.runUntil(() -> driver.texts().contains("Welcome"));
            driver.click("Back");
            driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
            driver.click("Punctuality");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof WebPageView
                    && driver.texts().contains("[Punctuality][http://127.0.0.1:18380/info/ontime.html?lang=en]")));
            driver.runUntil(() -> server.usage.hits.size() == 2);
            assertEquals(List.of("install 1-0", "traffic 1-0"), server.usage.hits);
        } finally {
            server.stop();
        }
    }
}
