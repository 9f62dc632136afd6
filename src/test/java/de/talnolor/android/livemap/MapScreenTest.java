package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionSearchTest;
import de.talnolor.main.ConnectionDetailPage;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;
import de.talnolor.main.LocationMenuScreenTest;
import de.talnolor.main.StationStore;
import de.talnolor.server.TimetableServer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map of stops: drawn where they are, zoomed, a tapped stop opens its menu and its own map; the
 * map of a connection: its route and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private static final GeoPoint MARKTPLATZ = new GeoPoint(48623597, 9790884), RATHAUS = new GeoPoint(48626295, 9797686),
            HAUPTBAHNHOF = new GeoPoint(48620000, 9780000);

    /** Whether the map, drawn as the screen does, shows an icon at each of these places. */
    private static boolean drawsIconsAt(MapView map, GeoPoint... places) {
        List<AppDriver.Drawn> drawn = AppDriver.drawn(map);
        for (GeoPoint place : places) {
            Point p = map.getProjection().toPixels(place, null);
            if (drawn.stream().noneMatch(d -> d.bitmap() != null && d.covers(p.x, p.y))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void nearbyStopsAreDrawnAndZoomedAndATappedStopOpensItsMenuAndItsMap() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.form();
            LocationMenuScreenTest.nearby(driver, false);
            driver.click("Show map");
            assertTrue(driver.runUntil(() -> driver.page() instanceof MapScreen));
            MapScreen screen = (MapScreen) driver.page();
            MapView map = screen.getMapView();
            assertTrue(drawsIconsAt(map, MARKTPLATZ, RATHAUS, HAUPTBAHNHOF));

            // Zoomed in one level, the stops lie twice as far apart.
            Point a = map.getProjection().toPixels(MARKTPLATZ, null), b = map.getProjection().toPixels(RATHAUS, null);
            screen.getView().findViewById(R.id.map_zoom_in).performClick();
            Point a2 = map.getProjection().toPixels(MARKTPLATZ, null), b2 = map.getProjection().toPixels(RATHAUS, null);
            assertEquals(2 * (b.x - a.x), b2.x - a2.x, 2); // pixels are rounded
            assertTrue(drawsIconsAt(map, MARKTPLATZ, RATHAUS));

            // A tap on a stop shows its name in a bubble, the map centred on it; a tap on the bubble
            // opens the stop's menu.
            driver.tap(map, b2.x, b2.y);
            assertTrue(driver.runUntil(() -> map.getOverlays().stream().anyMatch(o -> o instanceof StopBubbleOverlay)));
            Point centre = map.getProjection().toPixels(RATHAUS, null);
            AppDriver.drawn(map);
            driver.tap(map, centre.x, centre.y - 50);
            assertTrue(driver.texts(), driver.runUntil(
                    () -> driver.page() instanceof LocationMenuScreen && driver.texts().contains("[To Rathaus]")));

            // The stop's own map shows it alone; the stops button adds the stops around.
            driver.click("Map");
            assertTrue(driver.runUntil(() -> driver.page() instanceof MapScreen));
            assertNull(screen.getOverlay().getStations());
            screen.getView().findViewById(R.id.map_stations).performClick();
            assertTrue(driver.runUntil(() -> screen.getOverlay().getStations() != null));
            assertTrue(drawsIconsAt(map, RATHAUS, MARKTPLATZ));
        } finally {
            server.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMapOfAConnectionDrawsItsRouteWithItsStops() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = ConnectionSearchTest.search();
            Matcher first = Pattern.compile("\\[Duration\\]\\[(\\d\\d:\\d\\d)\\]").matcher(driver.texts());
            assertTrue(driver.texts(), first.find());
            driver.click(first.group(1));
            assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
            String legs = driver.texts();
            driver.click("Show map");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen));

            // Icons where a ride starts, changes and ends (the stations the details name), dots at
            // the stops passed on the way.
            MapView map = ((MapScreen) driver.page()).getMapView();
            List<AppDriver.Drawn> drawn = AppDriver.drawn(map);
            int icons = 0, dots = 0;
            for (Location2 s : (List<Location2>) StationStore.getStations(null)) {
                Point p = map.getProjection().toPixels(new GeoPoint(s.getY(), s.getX()), null);
                boolean icon = drawn.stream().anyMatch(d -> d.bitmap() != null && d.covers(p.x, p.y));
                assertEquals(s.getName(), legs.contains("[" + s.getName() + "]"), icon);
                icons += icon ? 1 : 0;
                dots += !icon && drawn.stream().anyMatch(d -> d.bitmap() == null && d.covers(p.x, p.y)) ? 1 : 0;
            }
            assertTrue(legs, icons >= 3 && dots >= 2);
        } finally {
            server.stop();
        }
    }
}
