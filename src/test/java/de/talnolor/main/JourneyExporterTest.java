/*
 * Exports the first connection of an overview, found with a pattern over driver.texts(), to the
 * calendar and by SMS, and checks the intents the app starts. The setup search and the matched row
 * are shared by both tests: the calendar test exports from the row's context menu, the SMS test
 * from the details page's menu. Times are compared in whole minutes on the day shown above the
 * row.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import de.talnolor.ui.Localizer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A connection exported from the overview and from its details: to the calendar, by SMS. */
@RunWith(RobolectricTestRunner.class)
public class JourneyExporterTest {

    /** The day header and the first connection row of the overview: departure, arrival. */
    private static final Pattern FIRST = Pattern.compile("\\[\\w+ (\\d\\d\\.\\d\\d\\.\\d{4})\\]\\[Dep\\].*?\\[(\\d\\d:\\d\\d)\\]\\[(\\d\\d:\\d\\d)\\]\\[\\dx\\]");

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;
    private Matcher first;

    @Before
    public void search() {
        // Reuses the other test's search, which leaves the driver on the overview for Universität
        // to Talstadt Nord.
        driver = ConnectionSearchTest.search();
        // The wait only proves a match exists; a fresh matcher is then built and find() run so
        // first holds the groups (1 the header date, 2 departure, 3 arrival).
        assertTrue(driver.texts(), driver.runUntil(() -> FIRST.matcher(driver.texts()).find()));
        first = FIRST.matcher(driver.texts());
        first.find();
    }

    private long minute(String time) {
        // Joins the header date with an HH:mm time and converts it in the system zone; dividing by
        // 60000 gives epoch minutes, so the exported millisecond values are compared to the
        // minute.
        LocalDateTime at = LocalDateTime.of(LocalDate.parse(first.group(1), DateTimeFormatter.ofPattern("dd.MM.yyyy")), LocalTime.parse(time));
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 60000;
    }

    @Test
    public void theCalendarGetsTheConnectionsTimesAndStations() {
        // A long click on the departure time opens that row's context menu.
        driver.longClick(first.group(2));
        driver.click(Localizer.getText("EXPORT"));
        driver.click(Localizer.getText("CMD_SAVE_CALEN"));
        // Robolectric records the started activity instead of opening the calendar, so the
        // intent's extras can be read.
        Intent insert = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(minute(first.group(2)), insert.getLongExtra("beginTime", 0) / 60000);
        long arrival = minute(first.group(3)); // one before the departure is on the next day
        // Example: departure 23:50 and arrival 00:10 give an arrival minute 1430 below the
        // departure, so 1440 is added to land on the next day.
        assertEquals(arrival < minute(first.group(2)) ? arrival + 24 * 60 : arrival, insert.getLongExtra("endTime", 0) / 60000);
        assertEquals("Universität", insert.getStringExtra("eventLocation"));
        assertTrue(insert.getStringExtra("title"), insert.getStringExtra("title").startsWith("Trip: From Universität To Talstadt Nord; Chg.: 1x"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("CAL_SAVED"))));
    }

    @Test
    public void fromTheDetailsAnSmsCarriesEveryLeg() {
        // A plain click on the departure time opens the connection's details.
        driver.click(first.group(2));
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
        driver.menu(Localizer.getText("EXPORT"));
        driver.click(Localizer.getText("CMD_SMS"));
        Intent sms = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // Legs are numbered "1)", "2)" each followed by a tab, so the body carries at least two
        // legs.
        assertTrue(body, body.startsWith("1)\t") && body.contains("\n2)\t"));
        assertTrue(body, body.contains("\tDep " + first.group(2) + " Universität") && body.contains(" " + first.group(3) + " Talstadt Nord"));
        // Starting the SMS app leaves the details page in place.
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
    }
}
