package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.server.TimetableServer;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log lines are queued and sent to the log URL; a line that could not be sent is retried. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLogSenderTest {

    @Test
    public void aLineQueuedWhileTheServerIsDownIsSentWhenItIsBack() throws Exception {
        AppDriver driver = AppDriver.launch();
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        OnlineLogSender.log("search failed");
        // The first pass fails at once (two tries a second apart); the sender tries again after 20 s.
        Thread.sleep(3000);
        TimetableServer server = TimetableServer.start(18380);
        try {
            for (int i = 0; i < 300 && server.usage.lines.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, server.usage.lines.size());
            String line = server.usage.lines.get(0);
            assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\w{3} \\d\\d:\\d\\d:\\d\\d a search failed"));
            assertEquals(line, LocalDate.parse(line.substring(0, 10)).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), line.substring(11, 14));
        } finally {
            server.stop();
        }
    }
}
