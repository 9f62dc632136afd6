package de.talnolor.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import de.talnolor.android.OrientationSensor;
import de.talnolor.android.RadarView;
import de.talnolor.android.jerusalem.R;
import de.talnolor.server.TimetableServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The location tab: stops and places around the current position, and the menu of a stop picked there. */
@RunWith(RobolectricTestRunner.class)
public class LocationMenuScreenTest {

    /** Starts the app to the connection form. */
    /** GPS puts the phone at Marktplatz. */
    public static void atMarktplatz(AppDriver driver) {
        driver.gpsFix(48.6236, 9.7909, 20);
    }

    /**
     * From the location tab: nearby, which waits for a GPS fix; the categories with stops ticked (and
     * culture if asked); the list.
     */
    public static void nearby(AppDriver driver, boolean culture) {
        driver.click("Nearby");
        driver.runUntil(() -> driver.page() instanceof LocationMenuScreen);
        driver.click("Stops and places nearby");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Finding your position...]")));
        atMarktplatz(driver);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof PoiMenu));
        if (culture) {
            driver.click("Culture");
        }
        driver.click("Continue");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Marktplatz]")));
    }

    private static RadarView radar(View v) {
        if (v instanceof RadarView) {
            return (RadarView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RadarView r = radar(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void nearbyListsTheClosestFirstAndAPickedStopGetsAMenuWithDistanceAndCompass() throws ReflectiveOperationException {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.form();
            // The phone has a compass. The app looks it up once a process; this JVM's may have done so.
            SensorManager sensors = (SensorManager) driver.app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
            Field compassInstance = OrientationSensor.class.getDeclaredField("instance");
            compassInstance.setAccessible(true);
            compassInstance.set(null, null);
            nearby(driver, true);
            String list = driver.texts();
            // Closest first, each with its distance; the museum (culture) among the stops, the zoo
            // (leisure, not ticked) not.
            int[] at = {list.indexOf("[Marktplatz][[1m]]"), list.indexOf("[Rathaus][[582m]]"),
                    list.indexOf("[Stadtmuseum Talstadt]"), list.indexOf("[Talstadt Hauptbahnhof][[896m]]"),
                    list.indexOf("[Talstadt Süd]")};
            for (int i = 1; i < at.length; i++) {
                assertTrue(list, at[i - 1] >= 0 && at[i - 1] < at[i]);
            }
            assertFalse(list, list.contains("Zoo"));

            driver.click("Rathaus");
            assertTrue(driver.runUntil(() -> driver.texts().contains("[To Rathaus]")));
            assertFalse(driver.texts(), driver.texts().contains("[Site plan]")); // Rathaus has none
            // The radar row: the phone's last fix, with its accuracy, gives the distance at once. Its
            // arrow turns with the compass.
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Distance and direction][583m]")));
            RadarView compass = radar(driver.app.getWindow().getDecorView());
            assertTrue(AppDriver.drawn(compass).isEmpty()); // no heading yet
            Bitmap north = heading(driver, sensors, compass, 0, null);
            assertNotNull(north);
            assertNotNull(heading(driver, sensors, compass, 180, north)); // turned: another arrow
            driver.click("From Rathaus");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen
                    && driver.texts().contains("[hint: Rathaus]")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStopPickedNearbyForTheOriginGoesBackToTheConnectionForm() {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.form();
            driver.click("From");
            driver.page().getView().findViewById(R.id.stations_nearby_button).performClick();
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Finding your position...]")));
            atMarktplatz(driver);
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Am Gänsemarkt][[700m]]")));
            driver.click("Am Gänsemarkt");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen
                    && driver.texts().contains("[hint: Am Gänsemarkt]")));
        } finally {
            server.stop();
        }
    }

    /** The compass reports a heading; returns the one arrow the radar then draws, if other than before. */
    private static Bitmap heading(AppDriver driver, SensorManager sensors, RadarView compass, float degrees, Bitmap before) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] {degrees, 0, 0}).build());
        Bitmap[] arrow = new Bitmap[1];
        driver.runUntil(() -> {
            List<AppDriver.Drawn> drawn = AppDriver.drawn(compass);
            arrow[0] = drawn.size() == 1 && drawn.get(0).bitmap() != before ? drawn.get(0).bitmap() : null;
            return arrow[0] != null;
        });
        return arrow[0];
    }
}
