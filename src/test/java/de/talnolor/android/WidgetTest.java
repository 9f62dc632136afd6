/*
 * Drives the home-screen widget under Robolectric against a TimetableServer on port 18380, started
 * before and stopped after each test. configuredWidget walks the app to a departure board and
 * saves it as a favourite, then creates a widget and picks that favourite in the configure
 * activity the manifest names. runWidgetService then runs the last WidgetService start by hand,
 * and rows reads what the shadow widget manager shows. The tests compare those rows with the saved
 * board text, check the alarm and header-tap refreshes against a stopped and a restarted server,
 * and check a widget left unconfigured.
 */
package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureOverview;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.FavoritesMenu;
import de.talnolor.main.Talnolor;
import de.talnolor.server.TimetableServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: configured with a favourite, filled by its service, reloaded by a header tap. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String STATION = "Talstadt Hauptbahnhof";
    /** A widget row: [line][To place][Dep time][delay]. */
    private static final Pattern ROW = Pattern.compile("\\[([^]]+)]\\[(To [^]]+)]\\[Dep (\\d\\d:\\d\\d)]\\[([+-]\\d+)]");
    /**
     * Any bracketed hh:mm. It tells a loaded board or a header carrying a time from an empty one.
     */
    private static final Pattern TIME = Pattern.compile("\\[\\d\\d:\\d\\d]");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private TimetableServer server;
    private AppDriver driver;
    /**
     * Texts of the departure board captured in configuredWidget. Widget rows are looked up in it
     * to check their content and order.
     */
    private String board;

    @Before
    public void startServer() {
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a launcher does: each update replaces the views
        server = TimetableServer.start(18380);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The user searches the station's board, stars it, adds a widget and picks the favourite in its configure screen. */
    private int configuredWidget() {
        openApp();
        driver.click("Departures");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureRequestForm));
        driver.type("Stop  ", STATION);
        driver.click("Search");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof DepartureOverview
                && TIME.matcher(driver.texts()).find()));
        board = driver.texts();
        // Saving the board as a favourite makes the configure screen list the station.
        driver.menu("Favourite");

        int id = widgets.createWidget(TalnolorWidgetProvider.class, R.layout.widget);
        Talnolor config = configure(id);
        AppDriver picker = AppDriver.attach(config);
        assertTrue(picker.texts(), picker.runUntil(() -> picker.texts().contains("[" + STATION + "]")));
        picker.click(STATION);
        // The picker finishes the configure activity, and RESULT_OK is what a host takes as the
        // widget being configured.
        assertTrue(picker.runUntil(config::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        return id;
    }

    private void openApp() {
        driver = AppDriver.launch();
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        driver.click("Back");
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen));
    }

    /** The host starts the activity the manifest names for configuring a widget. */
    private Talnolor configure(int id) {
        // setPackage limits the match to this app. The resolved class name is then set explicitly
        // so that buildActivity gets a concrete component.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityInfo info = app.getPackageManager().resolveActivity(configure, 0).activityInfo;
        configure.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Talnolor.class, configure).setup().get();
    }

    /** Runs the widget service as last started (by the provider or the configure callback). */
    private void runWidgetService() {
        shadowOf(Looper.getMainLooper()).idle(); // delivers a broadcast sent
        Intent started = null;
        // The loop keeps the last matching intent, so when several starts were queued the latest
        // one is run.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(WidgetService.class.getName())) {
                started = i;
            }
        }
        // Clearing the list means the next call, and the final getNextStartedService check, see
        // only starts made afterwards.
        shadowOf(app).clearStartedServices();
        // onHandleIntent is called directly, so the widget update finishes before this method
        // returns.
        Robolectric.buildService(WidgetService.class, started).create().get().onHandleIntent(started);
    }

    /** Each row of the widget as the home screen shows its last update, its texts in brackets, the header first. */
    private List<String> rows(int id) {
        View v = widgets.getViewFor(id);
        List<String> rows = new ArrayList<>();
        // The header comes first, then one entry per child of the member layout, so index 0 is
        // always the header.
        rows.add(texts(v.findViewById(R.id.widget_top_layout)));
        ViewGroup members = v.findViewById(R.id.widget_member_layout);
        for (int i = 0; i < members.getChildCount(); i++) {
            rows.add(texts(members.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // Empty TextViews add nothing, so blank fields vanish. A header with a name and a time
            // reads "[Talstadt Hauptbahnhof][12:34]", for example.
            return ((TextView) v).getText().length() > 0 ? "[" + ((TextView) v).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        // Views that are neither text nor groups contribute an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void aConfiguredWidgetShowsTheNextDeparturesAndOpensTheBoard() {
        int id = configuredWidget();
        runWidgetService();
        List<String> rows = rows(id);
        assertTrue(rows.toString(), rows.get(0).matches("\\[" + STATION + "]\\[\\d\\d:\\d\\d]"));
        // One row per configured default line count, plus the header.
        assertEquals(rows.toString(), app.getResources().getInteger(R.maxWidgetLines.DEFAULT) + 1, rows.size());
        int last = -1;
        for (String row : rows.subList(1, rows.size())) {
            Matcher m = ROW.matcher(row);
            assertTrue(row, m.matches());
            // The row's groups are put back into the board's column order. For example, "[STR
            // 1][To Sportpark][Dep 10:04][+0]" is searched as "[10:04][+0][STR 1][To Sportpark]".
            int at = board.indexOf("[" + m.group(3) + "][" + m.group(4) + "][" + m.group(1) + "][" + m.group(2) + "]");
            // Each row must appear strictly later in the board than the one before, so the widget
            // keeps the board's order.
            assertTrue(row + " on " + board, at > last); // in the board's order, past midnight too
            last = at;
        }

        // A tap on the rows starts an activity, and the test launches the recorded intent as the
        // launcher would.
        widgets.getViewFor(id).findViewById(R.id.widget_member_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        AppDriver opened = AppDriver.attach(Robolectric.buildActivity(Talnolor.class, open).setup().get());
        assertTrue(opened.texts(), opened.runUntil(() -> opened.page() instanceof DepartureOverview
                && opened.texts().contains(rows.get(1).replaceAll("\\[Dep .*", ""))));
    }

    @Test
    public void theAlarmTickKeepsTheBoardWhileTheHeaderTapReloadsOnline() throws Exception {
        int id = configuredWidget();
        runWidgetService();
        List<String> shown = rows(id);
        // With the server down, any online request fails, so only stored data can fill the widget.
        server.stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send(); // within five minutes: from the cache
        runWidgetService();
        // Only departure rows are compared; the header at index 0 is left out.
        assertEquals(shown.subList(1, shown.size()), rows(id).subList(1, shown.size()));

        widgets.getViewFor(id).findViewById(R.id.widget_top_layout).performClick();
        runWidgetService();
        assertEquals("[" + STATION + "]", String.join("", rows(id))); // online failed, no offline package

        // The same port is reused, since the app is configured against 18380.
        server = TimetableServer.start(18380);
        widgets.getViewFor(id).findViewById(R.id.widget_top_layout).performClick();
        runWidgetService();
        assertEquals(shown.size(), rows(id).size());
        // A time in the header marks a successful online reload.
        assertTrue(rows(id).toString(), TIME.matcher(rows(id).get(0)).find());
    }

    @Test
    public void aWidgetLeftWithoutFavouriteStaysEmptyAndSetsNoAlarm() {
        // The app is opened but nothing is saved, so the favourites list stays empty.
        openApp();
        int id = widgets.createWidget(TalnolorWidgetProvider.class, R.layout.widget);
        Talnolor config = configure(id);
        AppDriver picker = AppDriver.attach(config);
        assertTrue(picker.texts(), picker.runUntil(() -> picker.page() instanceof FavoritesMenu
                && picker.texts().contains("No favourites yet")));
        // Leaving with Back finishes the configure activity with RESULT_CANCELED.
        picker.back();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

        runWidgetService(); // as started by the provider's update when the widget was added
        // An empty join means neither the header nor any row shows text.
        assertEquals("", String.join("", rows(id)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With no favourite there is no periodic refresh, and the service starts nothing further.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
