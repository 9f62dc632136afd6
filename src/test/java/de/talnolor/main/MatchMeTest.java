package de.talnolor.main;

import static org.junit.Assert.assertTrue;


import java.time.LocalDate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Which train am I on": the start field's current trip, matched from the GPS trace recorded while locating. */
@RunWith(RobolectricTestRunner.class)
public class MatchMeTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;

    @Before
    public void startLocating() {
        driver = AppDriver.form();
        driver.click("From");
        driver.runUntil(() -> driver.texts().contains("<<< Current trip >>>")); // the page fills its rows on a thread
        driver.click("<<< Current trip >>>");
    }

    /** Fixes {HHMM, x, y} at those times of day: poor ones (1500 m) inside the train, then one good enough (300 m). */
    private void trace(int[]... fixes) {
        for (int[] f : fixes) {
            AppDriver.clock(LocalDate.now().atTime(f[0] / 100, f[0] % 100));
            driver.gpsFix(f[2] / 1e6, f[1] / 1e6, f == fixes[fixes.length - 1] ? 300 : 1500);
        }
    }

    @Test
    public void aTraceAlongALineFindsItsTrainFirstAndTheSearchGoesOnFromIt() {
        // RE 7 leaving Eichenau at 08:40: halfway to Talstadt Nord at 08:43, halfway on to the
        // Hauptbahnhof at 08:48, there at 08:50. S 1 runs the second half some hundred metres behind.
        trace(new int[] {843, 9773198, 48660470}, new int[] {848, 9783401, 48631242}, new int[] {850, 9780000, 48620000});
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[RE 7 4 To Waldbrunn][S 1 48 To Wiesental]")));
        assertTrue(driver.texts(), driver.texts().contains("Dep 08:50 Talstadt Hauptbahnhof\nArr 08:56 Bergheim Bahnhof"));

        driver.click("RE 7 4 To Waldbrunn");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[From][RE 7 4][To]")));

        // The search goes on from the train: its first connection stays on it.
        driver.type("To", "Bergheim Bahnhof");
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Duration][08:50][08:56][-][0:06][RE 7 / Waldbrunn]")));
    }

    @Test
    public void aTraceOffTheLinesFindsNothing() {
        trace(new int[] {843, 9830000, 48560000}, new int[] {848, 9840000, 48565000});
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Matching trips][No results found.]")));
    }
}
