package de.talnolor.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import de.talnolor.android.jerusalem.R;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent leads through the start screen to the connection-search form with its tab bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheConnectionForm() {
        AppDriver driver = AppDriver.launch();
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        driver.click("Back");
        boolean shown = driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        assertTrue(driver.page() + " " + driver.texts(), shown);
        String screen = driver.texts();
        for (String tab : new String[] {"Journey", "Departures", "Nearby", "Favourites", "Home"}) {
            assertTrue(tab + " in " + screen, screen.contains("[" + tab + "]"));
        }
    }

    @Test
    public void aConfigWithoutDataVersionStopsTheStartWithError306() throws Exception {
        Hashtable full = StringUtils.parseProperties(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config).readAllBytes());
        Hashtable config = new Hashtable(full);
        config.remove("DATA_VERSION");
        Talnolor.config = config;
        try {
            AppDriver driver = AppDriver.launch();
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("Startup Error 306 (DATA_VERSION)")));
        } finally {
            Talnolor.config = full;
        }
    }

    @Test
    public void aTurnKeepsTheActivityAndItsPage() {
        AppDriver driver = AppDriver.form();
        Object form = driver.page();
        Configuration config = new Configuration(driver.app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertSame(driver.app, driver.configurationChange(config)); // the app handles the turn itself
        assertSame(form, driver.page());
    }
}
