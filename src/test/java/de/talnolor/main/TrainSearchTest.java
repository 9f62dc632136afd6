/*
 * Runs the train search tab against the ServerRule server, starting each test at the form that
 * openTheTrainSearch opens. The first test takes a forward RE7 run from the server's own timetable
 * and searches its number. It then checks the result row and that the run screen lists the run's
 * stops in timetable order. The second test searches a number and expects no train.
 */
package de.talnolor.main;

import static org.junit.Assert.assertTrue;

import de.talnolor.server.Timetable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The train search tab: a train number finds its train and opens its run; an unknown one finds none. */
@RunWith(RobolectricTestRunner.class)
public class TrainSearchTest {

    @Rule
    public final ServerRule server = new ServerRule();
    private AppDriver driver;

    @Before
    public void openTheTrainSearch() {
        driver = AppDriver.form();
        driver.click("Train search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainSearchForm));
    }

    @Test
    public void aTrainNumberFindsItsTrainWhoseRunListsItsStops() {
        // The expected train comes from the timetable the server serves, so the test follows its
        // data; the result check below expects this run to go from Eichenau to Waldbrunn.
        Timetable.Run train = server.get().getTimetable().runs.stream()
                .filter(r -> r.line().id().equals("RE7") && r.forward()).findFirst().get();
        driver.type("Train number", String.valueOf(train.number()));
        driver.click("Search");
        String name = "RE 7 " + train.number();
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainSearchResultsScreen
                && driver.texts().contains("[" + name + "][Eichenau -> Waldbrunn]")));

        driver.click(name);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainInfoScreen
                && driver.texts().contains("[Waldbrunn]")));
        String run = driver.texts();
        // Each stop has to be found after the previous one. A missing stop gives -1, which fails
        // against the starting -1, and a stop out of order fails too.
        int at = -1;
        for (Timetable.Call call : train.calls()) {
            int next = run.indexOf("[" + call.station().name() + "]");
            assertTrue(call.station().name() + " in order in " + run, next > at);
            at = next;
        }
    }

    @Test
    public void anUnknownTrainNumberFindsNoTrain() {
        driver.type("Train number", "99999");
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof TrainSearchResultsScreen
                && driver.texts().contains("[No trains found.]")));
    }
}
