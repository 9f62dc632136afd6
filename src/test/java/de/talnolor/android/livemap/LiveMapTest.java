package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.ServerRule;
import de.talnolor.main.TrainInfoScreen;
import de.talnolor.server.LiveMap;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.server.Timetable;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live map tab: the vehicles running at the request time, the product filter, a tapped vehicle. */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {

    private static final LocalDateTime AT = LocalDate.now().atTime(8, 5, 30);

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;
    private MapScreen map;

    @Before
    public void openTheLiveMap() {
        // The server answers as at 08:05:30 today, when every line runs.
        LiveMap.clock = Clock.fixed(AT.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        driver = AppDriver.form();
        // The app's statics outlive a test, a process of the app doesn't: no map and no filter left over.
        AppHelper.stackByKey.remove("livemap");
        LiveMapManager.getInstance().setFilterMask("1111");
        // The first time the map shows a hint on top.
        boolean hint = RecordStoreCache.open("RMSMAP_SHOWLIVEMAPHINT").getString("RMSMAP_SHOWLIVEMAPHINT") == null;
        driver.click("Live map");
        if (hint) {
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("Tap a vehicle to see its trip.")));
            driver.click("Back");
        }
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen));
        map = (MapScreen) driver.page();
        assertTrue(driver.runUntil(() -> !vehicles().isEmpty()));
    }

    @After
    public void leaveTheLiveMap() {
        LiveMap.clock = Clock.systemDefaultZone();
        if (map != null) {
            map.onPause(); // stops the polling, which outlives the test otherwise
        }
    }

    private static Set<String> vehicles() {
        Set<String> ids = new TreeSet<>();
        for (Object t : LiveMapManager.getInstance().getTrains()) {
            ids.add(((TrainMarker) t).getLineId());
        }
        return ids;
    }

    /** The runs between their first stop and their last at AT, delays counted, as "run/yyyyMMdd". */
    private Set<String> running(String products) {
        Set<String> ids = new TreeSet<>();
        long now = AT.getHour() * 60 + AT.getMinute();
        for (Timetable.Run r : server.get().getTimetable().runs) {
            List<Timetable.Call> calls = r.calls();
            Timetable.Call first = calls.get(0), last = calls.get(calls.size() - 1);
            if (!first.cancelled() && first.time() + first.delay() <= now && now < last.time() + last.delay()
                    && products.charAt(r.line().product()) == '1') {
                ids.add(r.number() + "/" + AT.format(DateTimeFormatter.BASIC_ISO_DATE));
            }
        }
        return ids;
    }

    @Test
    public void theMapShowsTheVehiclesRunningAtTheRequestTimeWithinItsBox() {
        assertEquals(running("1111"), vehicles());
        MapView view = map.getMapView();
        GeoPoint c = view.getMapCenter();
        for (Object o : LiveMapManager.getInstance().getTrains()) {
            GeoPoint p = ((TrainMarker) o).interpolatePosition(true);
            assertTrue(Math.abs(p.getLatitudeE6() - c.getLatitudeE6()) <= view.getLatitudeSpan()
                    && Math.abs(p.getLongitudeE6() - c.getLongitudeE6()) <= view.getLongitudeSpan());
        }
    }

    /** Leaves this mode out (or takes it in again) on the map's modes page. */
    private void modes(String mode) {
        map.getView().findViewById(R.id.map_products).performClick();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ProductFilterPreference));
        driver.click(mode);
        driver.back();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() == map));
    }

    @Test
    public void aProductLeftOutHidesItsVehicles() {
        modes("Trams");
        assertTrue(driver.runUntil(() -> vehicles().equals(running("1101"))));
    }

    @Test
    public void afterAResetTheMapStartsAnewAndItsModesStillChange() {
        modes("Trams");
        driver.click("More");
        driver.runUntil(() -> driver.texts().contains("[Settings]"));
        driver.click("Settings");
        driver.runUntil(() -> driver.texts().contains("[Reset]"));
        driver.click("Reset");
        driver.runUntil(() -> driver.texts().contains("[Yes]"));
        driver.click("Yes");
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        driver.click("Back");
        driver.click("Live map");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("Tap a vehicle to see its trip.")));
        driver.click("Back");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof MapScreen && driver.page() != map));
        map = (MapScreen) driver.page();
        modes("Buses");
        assertTrue(driver.runUntil(() -> vehicles().equals(running("1110"))));
    }

    @Test
    public void aTappedVehicleShowsItsRouteAndLeadsToItsRun() throws Exception {
        // The first frame finds the map moved since the last request, which asks anew; then the vehicles stay.
        Object before = LiveMapManager.getInstance().getTrains().get(0);
        assertTrue(driver.runUntil(() -> {
            frame();
            return LiveMapManager.getInstance().getTrains().get(0) != before;
        }));
        TrainMarker train = (TrainMarker) LiveMapManager.getInstance().getTrains().get(0);
        tap(train.getLineId(), 0);
        Field route = LineLiveOverlay.class.getDeclaredField("selectedStop");
        route.setAccessible(true);
        Field stops = TrainRouteOverlay.class.getDeclaredField("stops");
        stops.setAccessible(true);
        assertTrue(driver.runUntil(() -> {
            frame();
            try {
                return route.get(map.liveMapOverlay) != null && stops.get(route.get(map.liveMapOverlay)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        // The route drawn is the chain of the train's stops; its bubble names it and where it goes.
        GeoPoint[] chain = (GeoPoint[]) stops.get(route.get(map.liveMapOverlay));
        Timetable.Run run = server.get().getTimetable().runs.get(Integer.parseInt(train.getLineId().split("/")[0]) - 1);
        assertEquals(run.calls().size(), chain.length);
        Timetable.Station end = run.calls().get(run.calls().size() - 1).station();
        assertEquals(end.y(), chain[chain.length - 1].getLatitudeE6());
        String bubble = LiveMapManager.getInstance().getSelectedLine().getName();
        assertTrue(bubble, bubble.startsWith(train.getLabel() + "\n") && bubble.contains("-> " + end.name()));

        // A tap on the bubble opens the train's run.
        tap(train.getLineId(), -50);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainInfoScreen
                && driver.texts().contains("[" + end.name() + "]")));
        String texts = driver.texts();
        int at = -1;
        for (Timetable.Call call : run.calls()) {
            int next = texts.indexOf("[" + call.station().name() + "]");
            assertTrue(call.station().name() + " in order in " + texts, next > at);
            at = next;
        }
    }

    /** Draws the map as the screen does on each frame (the host draws no frames by itself). */
    private void frame() {
        MapView view = map.getMapView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A tap dy pixels below the vehicle, confirmed as a single tap once the double-tap time has passed. */
    private void tap(String vehicle, int dy) {
        frame();
        Point p = map.getMapView().getProjection().toPixels(LiveMapManager.getInstance().findTrain(vehicle).interpolatePosition(true), null);
        p.y += dy;
        long t = SystemClock.uptimeMillis();
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
        }
    }
}
