/*
 * Checks under Robolectric that browsable VIEW links reach the app's activity and drive its
 * screens. Geo and map-direction links fill the connection form, and talnolor links for map, query
 * and stboard open or run their screens. Each test starts from AppDriver.form() and opens links
 * built by link(), which first asserts that the manifest resolves them. The test then polls the
 * shown texts with runUntil. AppDriver.clock and gpsFix set the time and position before the steps
 * whose results depend on them. The ServerRule is applied around every test.
 */
package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import de.talnolor.android.livemap.MapScreen;
import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.ServerRule;
import de.talnolor.main.Talnolor;

import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links into the app: geo points and map directions fill the connection form; the app's own links open their screens. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** A link as a browser sends it; the manifest's filters lead it to the app's activity. */
    private static Intent link(String uri) {
        // CATEGORY_BROWSABLE is added because a link from a browser only matches intent filters
        // that declare that category, so resolving it here tests the manifest's route into the
        // app.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The URI doubles as the assertion message, so a failing case names its link.
        assertEquals(uri, Talnolor.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return view;
    }

    @Test
    public void linksWithoutAHostTheAppHandlesAreNotHandedToIt() {
        // Both use the app's scheme. The first is opaque, with no authority at all, and the second
        // names a host unlike the map, query and stboard links used below.
        for (String uri : new String[] {"talnolor:query?S=Hafen&Z=Rathaus", "talnolor://timetables?line=1"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
            // A null result means no activity matches, so the platform would never offer the app
            // for these links.
            assertNull(uri, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0));
        }
    }

    @Test
    public void geoAndMapsLinksFillTheConnectionFormAndAPointIsSearchable() {
        AppDriver driver = AppDriver.form();
        // Coordinates plus a q text: the q text becomes the destination hint, and the origin stays
        // at the current location.
        driver.open(link("geo:48.633490,9.814011?q=Universit%C3%A4t"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[hint: <<< Current location >>>][From][hint: Universität][To]")));
        // saddr coordinates become a named start point and daddr the destination. The regex
        // accepts any word, number and time after "Start point", so the exact label isn't pinned.
        driver.open(link("http://maps.google.com/maps?f=d&saddr=48.6236,9.7909&daddr=Talstadt+Nord"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().matches(".*\\[hint: Start point \\w+ [\\d.]+ [\\d:]+]\\[From]\\[hint: Talstadt Nord]\\[To].*")));

        AppDriver.clock(LocalDate.now().atTime(12, 0)); // the tram runs then; at night a walk is quicker
        // Without q, the point itself becomes the destination.
        driver.open(link("geo:48.633490,9.814011"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[hint: Destination point ")));
        driver.gpsFix(48.6236, 9.7909, 20); // at Marktplatz
        driver.click("Search"); // the point was saved: the form finds it by the name it shows
        // Expects a result list headed by the saved destination point, with a leg on STR 1 toward
        // Sportpark from Marktplatz to Universität.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().matches(
                ".*\\[Destination point [^]]+]\\[Earlier connections].*\\[STR 1 / Sportpark]\\[Marktplatz].*\\[Universität].*")));
    }

    @Test
    public void mapLinkShowsTheStopsNearItsPointOrTheCurrentPosition() {
        AppDriver driver = AppDriver.form();
        // X and Y are the coordinates times one million, so 9814011 and 48633490 stand for the
        // point used by the geo links above. The assertion fixes the first three overlay stations
        // in their listed order.
        driver.open(link("talnolor://map?X=9814011&Y=48633490&NAME=Uni"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen));
        assertEquals("[Universität, Domplatz, Klinikum]",
                ((MapScreen) driver.page()).getOverlay().getStations().subList(0, 3).toString());

        // With no point in the link and no position yet, the screen has nothing to centre on, so
        // it only shows the toast.
        driver.open(link("talnolor://map")); // no point, no fix yet
        assertTrue(driver.runUntil(() -> "No position available.".equals(ShadowToast.getTextOfLatestToast())));
        driver.click("Cancel"); // the search for a fix it started as well
        // Once a position is known, the same bare link centres the map there, and Marktplatz comes
        // first.
        driver.gpsFix(48.6236, 9.7909, 20);
        driver.open(link("talnolor://map"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen
                && String.valueOf(((MapScreen) driver.page()).getOverlay().getStations()).startsWith("[Marktplatz, ")));
    }

    @Test
    public void queryLinkFillsTheFormAndWithStartRunsTheSearchAtOnce() {
        AppDriver driver = AppDriver.form();
        // With timeSel=arrive, 10:00 is a latest arrival rather than a departure time.
        driver.open(link("talnolor://query?S=Universit%C3%A4t&Z=Talstadt%20Nord&time=10:00&timeSel=arrive"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Universität][From][Talstadt Nord][To]")));
        assertTrue(driver.texts(), driver.texts().contains("[Time][10:00]"));
        driver.click("Search");
        // arriving by 10:00: the last connection arrives at 09:50, none leaves after 10:00
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[09:34][09:50]")));
        assertTrue(driver.texts(), !driver.texts().contains("[10:04]"));

        // SKOORD with SX, SY and SNAME makes the origin a coordinate point shown as Zuhause, and
        // the bare start flag runs the search without a Search click.
        driver.open(link("talnolor://query?SKOORD&SX=9790884&SY=48623597&SNAME=Zuhause&Z=Universit%C3%A4t&time=10:00&start"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Zuhause][Universität][Earlier connections]")
                && driver.texts().contains("[10:01][10:07][-][0:06][10:02][STR 1 / Sportpark][Marktplatz]")));
    }

    @Test
    public void stationBoardLinkOpensTheFormOrTheBoard() {
        AppDriver.form();
        // Here the link is the intent the activity is started with, rather than one opened into an
        // already running driver.
        AppDriver driver = AppDriver.start(link("talnolor://stboard?input=Universit%C3%A4t&boardType=arr&time=10:00"));
        // Without start, the link only fills the departure form with the station and time.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureRequestForm
                && driver.texts().contains("[Universität]") && driver.texts().contains("[Time][10:00]")));
        driver.click("Search");
        // boardType=arr turns the board into arrivals, with an origin column ("From") in place of
        // a direction.
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Arrivals: All modes]")
                && driver.texts().contains("[Arr][From][Pl.][10:04][+0][STR 1][From Sportpark]")));

        // Without boardType the board shows departures, and start runs it at once.
        driver.open(link("talnolor://stboard?input=Universit%C3%A4t&time=10:00&start"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Universität][Departures: All modes]")
                && driver.texts().contains("[Dep][Direction][Pl.][10:04]")));
    }
}
