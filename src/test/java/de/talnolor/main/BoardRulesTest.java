/*
 * Checks how the loader turns a station-table XML into board entries and how the train-info screen
 * turns a stop list into rows, by feeding hand-built XML bytes straight into both parsers under
 * Robolectric. Before each test, setUp fills the static slots Talnolor.config, Talnolor.instance,
 * the logo and back images and TalnolorActivity.activity, and tearDown clears the two activity
 * slots again. board() wraps Journey elements made by journey() in a StationTable root and hands
 * them to ConnectionLoader.parseConnections. The tests then read clock times, limits, item codes
 * and row values back out of the result.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.TextRowView;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How board entries and a train's stops read delays and cancellations from the server's XML, and
 * how stop times past midnight count on into the next day.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    /** A listener that lets the parsing run on. */
    private static final TextInputListener QUIET = new TextInputListener() {
        public void reset() {}
        public void setTitle(String title) {}
        // Reports itself disabled; every other method drops what it is given.
        public boolean isEnabled() { return false; }
        public void setMode(int mode) {}
        public void setSelection(int position) {}
        public void setText(String text) {}
        public void setIndex(int reference) {}
    };

    @Before
    public void setUp() throws Exception {
        // The config comes from the app's own raw config resource, parsed into properties and
        // stored statically.
        Talnolor.config = StringUtils.parseProperties(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config).readAllBytes());
        // A real activity is built and created through Robolectric and published in both static
        // slots.
        Talnolor.instance = Robolectric.buildActivity(Talnolor.class).create().get();
        TalnolorActivity.activity = Talnolor.instance;
        Talnolor.logoImage = BitmapHolder.load("/logo.png");
        Talnolor.backImage = BitmapHolder.load("/back.png");
    }

    @After
    public void tearDown() {
        // Static fields outlive a single test, so clearing them keeps one test's activity from
        // carrying over into the next.
        TalnolorActivity.activity = null;
        Talnolor.instance = null;
    }

    private static MergedItemList board(boolean departures, String journeys) {
        // setDeparture decides whether the XML is read as departures or arrivals; the last
        // assertion of the first test shows arrivals taking targetLoc as their item code.
        TripRequest request = new TripRequest(new Location2("Talstadt Hauptbahnhof"), "", null);
        request.setDeparture(departures);
        // Only the parser of the loader is used, built with a null first argument; the bytes are
        // UTF-8 so that umlauts in names survive.
        return new ConnectionLoader(null, request).parseConnections(request,
                ("<StationTable>" + journeys + "</StationTable>").getBytes(StandardCharsets.UTF_8));
    }

    private static String journey(String time, String extra) {
        // Every journey shares date, product, dir and targetLoc; only the time and the extra
        // attributes differ.
        return "<Journey fpTime=\"" + time + "\" fpDate=\"16.12.2026\" prod=\"S 1#s\" dir=\"Wiesental\""
                + " targetLoc=\"Flughafen Talstadt\" " + extra + "/>";
    }

    @Test
    public void boardEntriesReadDelayCancellationAndTheirDirection() {
        // Five departures ten minutes apart: delay +5; e_delay +2 beside delay +9; delay cancel;
        // delay -1; and no delay at all.
        MergedItemList board = board(true, journey("10:00", "delay=\"+5\"")
                + journey("10:10", "e_delay=\"+2\" delay=\"+9\"") + journey("10:20", "delay=\"cancel\"")
                + journey("10:30", "delay=\"-1\"") + journey("10:40", ""));
        Journey late = (Journey) board.getConnection(0);
        // 10:00 plus the delay of 5 gives the clock time 1005 in hhmm, while the limit keeps the
        // 5.
        assertEquals(1005, late.getClockTime(0, true));
        assertEquals(5, late.getLimit());
        assertEquals("Wiesental", late.getItemCode(0));
        // When both attributes are present, e_delay wins: 10:10 + 2 gives 1012, not the 1019 that
        // delay +9 would give.
        assertEquals(1012, ((Journey) board.getConnection(1)).getClockTime(0, true));
        assertEquals(-2, board.getConnection(2).getLimit());
        assertEquals(-4, board.getConnection(3).getLimit());
        // With no delay attribute, the clock time comes back as -1 and the limit as -3.
        assertEquals(-1, ((Journey) board.getConnection(4)).getClockTime(0, true));
        assertEquals(-3, board.getConnection(4).getLimit());
        // Arriving trains name where they came from.
        assertEquals("Flughafen Talstadt", board(false, journey("10:00", "")).getConnection(0).getItemCode(0));
    }

    @Test
    public void stopTimesPastMidnightCountOnAndStopsReadTheirDelays() {
        // A single 23:40 departure serves as the train whose stops are loaded.
        Journey train = (Journey) board(true, journey("23:40", "")).getConnection(0);
        Vector stops = new TrainInfoScreen(train, null, null).loadStopoversCached(null, QUIET, 0, (
                "<ResC><St evaId=\"1\" name=\"A\" depTime=\"23:40\" ddelay=\"+3\"/>"
                + "<St evaId=\"2\" name=\"B\" arrTime=\"23:55\" adelay=\"+4\" arrDelay=\"+9\" depTime=\"23:56\" ddelay=\"cancel\"/>"
                + "<St evaId=\"x\" name=\"lost\" arrTime=\"00:05\"/>"
                + "<St evaId=\"3\" name=\"C\" arrTime=\"00:10\" arrDelay=\"+1\"/></ResC>").getBytes(StandardCharsets.UTF_8), null);
        // Four St elements give three rows: the one whose evaId is "x" is left out.
        assertEquals(3, stops.size());
        TextRowView a = (TextRowView) stops.get(0), b = (TextRowView) stops.get(1), c = (TextRowView) stops.get(2);
        assertEquals(2340, data(a).get(8));
        assertEquals("+3", a.getTexts()[3]);
        // 180000 is A's ddelay of +3 minutes in milliseconds: 3 × 60 × 1000.
        assertEquals(180000, data(a).get(7));
        // B's arrival text takes adelay +4 over arrDelay +9.
        assertEquals("+4", b.getTexts()[2]);
        assertEquals(Localizer.getText("RT_CANCEL_STOP"), b.getSubtitle());
        // C arrives at 00:10 after a 23:40 start, so its time counts on to 2410 instead of 0010;
        // slot 8 is -1 because C has no depTime.
        assertEquals(2410, data(c).get(5));
        assertEquals(-1, data(c).get(8));
        assertEquals("+1", c.getTexts()[2]);
    }

    /**
     * Row values are Vectors whose slots hold times and durations by index.
     */
    private static Vector data(ItemRow row) {
        return (Vector) row.getValue();
    }
}
