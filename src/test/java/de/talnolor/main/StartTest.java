/*
 * Checks the app's start through AppDriver under Robolectric: the launcher path past the Welcome
 * text to the connection form, a start stopped by a config without DATA_VERSION, and how the app
 * reacts to configuration changes. Two tests change statics that the next test would keep,
 * Talnolor.config and the Localizer texts, and restore them in finally blocks.
 */
package de.talnolor.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import de.talnolor.android.jerusalem.R;
import de.talnolor.ui.Localizer;

import java.util.Hashtable;
import java.util.Locale;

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
        // Back leaves the Welcome screen, and only then does the form appear.
        driver.click("Back");
        boolean shown = driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        assertTrue(driver.page() + " " + driver.texts(), shown);
        String screen = driver.texts();
        // texts() shows each visible text in brackets, so each tab label is looked up as
        // "[label]".
        for (String tab : new String[] {"Journey", "Departures", "Nearby", "Favourites", "Home"}) {
            assertTrue(tab + " in " + screen, screen.contains("[" + tab + "]"));
        }
    }

    @Test
    public void aConfigWithoutDataVersionStopsTheStartWithError306() throws Exception {
        // Parses the packaged config and works on a copy, so that the version without DATA_VERSION
        // can be installed and the full one put back afterwards.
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
    public void aTurnKeepsThePageAndANewLanguageRestartsInItsTexts() {
        AppDriver driver = AppDriver.form();
        Object form = driver.page();
        Configuration config = new Configuration(driver.app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // For a turn, the returned application is the same object, and the page below stays the
        // same instance.
        assertSame(driver.app, driver.configurationChange(config)); // the app handles the turn itself
        assertSame(form, driver.page());
        try {
            // The German locale is applied while the app is left; on comeBack the form shows its
            // German labels.
            driver.leave();
            config = new Configuration(config);
            config.setLocale(Locale.GERMAN);
            driver.configurationChange(config);
            driver.comeBack();
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Verbindung][Start][Ziel]")));
        } finally { // the texts are a static that the next test's start keeps
            // Sets the US locale back before the default texts are reloaded, or later tests would
            // start in German.
            driver.app.getResources().getConfiguration().setLocale(Locale.US);
            Localizer.loadDefaultLocale();
        }
    }
}
