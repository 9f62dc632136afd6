package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.TalnolorStarter;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.RecordStoreCache;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for tests and the launcher: starts the app as the launcher does and reads what it shows. */
public final class AppDriver {

    public final Talnolor app;

    private ActivityController<Talnolor> controller;

    private AppDriver(Talnolor app) {
        this.app = app;
    }

    /** Sends the launcher intent to TalnolorStarter and starts the activity it forwards to. */
    public static AppDriver launch() {
        // The app's statics outlive a test, its files don't: forget the record stores cached before.
        RecordStoreCache.deleteAll();
        RelationList.restartTimer(); // and the index of the stored timetables kept with them
        return start();
    }

    /** Closes the app and starts it again as the launcher does; what it stored stays. */
    public AppDriver restart() {
        app.finish();
        try { // the app's record store tables outlive the process only as files: reload them
            java.lang.reflect.Field f = RecordStoreCache.class.getDeclaredField("storesByName");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return start();
    }

    private static AppDriver start() {
        LocationTracker.reset(); // and the position tracked for the last one, and its map
        LiveMapLoader.release();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone is used by touch
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TalnolorStarter.class);
        TalnolorStarter starter = Robolectric.buildActivity(TalnolorStarter.class, launch).setup().get();
        return start(shadowOf(starter).getNextStartedActivity());
    }

    /** Starts the app's activity with this intent, as the platform does for a launcher's shortcut intents. */
    public static AppDriver start(Intent intent) {
        ActivityController<Talnolor> controller = Robolectric.buildActivity(Talnolor.class, intent).setup();
        AppDriver driver = new AppDriver(controller.get());
        driver.controller = controller;
        return driver;
    }

    /** Hands an intent to the running app, as tapping a notification of it does (the activity is singleTop). */
    public void open(Intent intent) {
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives an activity the host started in another way, e.g. a widget's configure activity. */
    public static AppDriver attach(Talnolor app) {
        return new AppDriver(app);
    }

    /** Launches the app and passes its first-start welcome dialog to the connection-search form. */
    public static AppDriver form() {
        AppDriver driver = launch();
        driver.runUntil(() -> driver.texts().contains("Welcome"));
        driver.click("Back");
        driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);
        return driver;
    }

    /** Leaves the app as the home key does: the activity pauses and stops, and the page on view stops its timers. */
    public void leave() {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Comes back to the app left before, as its launcher icon does: the activity restarts, starts and resumes. */
    public void comeBack() {
        controller.restart().start().resume();
        settle();
    }

    /** The system's configuration changes (a turn, a new language); returns the activity that then shows. */
    public Talnolor configurationChange(Configuration config) {
        controller.configurationChange(config);
        settle();
        return controller.get();
    }

    /** Lets the main looper and the app's threads run until the condition holds or 30 s have passed. */
    public boolean runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    public BasePanel page() {
        return Navigator.forActivity(app).getCurrentPage();
    }

    /** The texts on the screen, and in the dialog on top of it if there is one, each in brackets. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        collect(app.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append(" | dialog: ");
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /**
     * Clicks the view showing this text (or the list row holding it), in the dialog on top if there
     * is one, else on the screen.
     */
    public void click(String text) {
        click(text, 0);
    }

    /** Clicks the view showing this text that comes after the first skip ones (the title may show it too). */
    public void click(String text, int skip) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.getWindow().getDecorView();
        View v = find(root, text);
        java.util.List<View> skipped = new java.util.ArrayList<>();
        for (int i = 0; i < skip && v != null; i++) {
            skipped.add(v);
            v.setVisibility(View.INVISIBLE); // hides the match from find for a moment
            v = find(root, text);
        }
        skipped.forEach(s -> s.setVisibility(View.VISIBLE));
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts());
        }
        if (v.isFocusableInTouchMode()) {
            v.requestFocus(); // a tap on a field gives it the focus
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) { // a row of a list view: the list reports the tap
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        settle();
    }

    /** Runs the main looper, and waits for a page switch the app has begun (Navigator hands it through a thread). */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        runUntil(() -> Navigator.forActivity(app) == null || Navigator.forActivity(app).isSamePage());
    }

    /** Presses the view showing this text (or the row holding it) long. */
    public void longClick(String text) {
        View v = find(app.getWindow().getDecorView(), text);
        while (v != null && !v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts());
        }
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses long on the list row showing this text. */
    public void longClickRow(String text) {
        View v = find(app.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view at this point (in its own pixels): a touch down, then up. */
    public void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform's location service reports a fix (degrees, accuracy in metres) from GPS. */
    public void gpsFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the phone's clock, as the app reads it (TalnolorDateTime), to this local time; the next start resets it. */
    public static void clock(LocalDateTime at) {
        ReflectionHelpers.setStaticField(TalnolorDateTime.class, "offset",
                at.toEpochSecond(ZoneOffset.UTC) * 1000 - System.currentTimeMillis());
    }

    /** A bitmap (or, with none, a dot) a view drew and where: its top left corner and its size. */
    public record Drawn(Bitmap bitmap, float left, float top, int width, int height) {
        public boolean covers(int x, int y) {
            return left <= x && x < left + width && top <= y && y < top + height;
        }
    }

    /** Lets the view draw itself as the screen does and returns the bitmaps and dots it drew. */
    public static List<Drawn> drawn(View view) {
        List<Drawn> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
                drawn.add(new Drawn(b, left, top, b.getWidth(), b.getHeight()));
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                drawn.add(new Drawn(null, x - radius, y - radius, (int) (2 * radius) + 1, (int) (2 * radius) + 1));
            }
        };
        view.draw(canvas);
        return drawn;
    }

    /** Types the text key by key into the field that has the focus (or else the page's first field). */
    public void type(String text) {
        View focus = app.getWindow().getDecorView().findFocus();
        View page = page().getView();
        if (!(focus instanceof EditText) || !inside(focus, page)) { // a page just shown: its field not focused yet
            EditText first = page instanceof ViewGroup ? field((ViewGroup) page) : null;
            if (first != null) {
                first.requestFocus();
                focus = first;
            }
        }
        TextView field = (TextView) focus;
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses the keyboard's action key (search, go, done …) in the field that has the focus. */
    public void enter() {
        TextView field = (TextView) app.getWindow().getDecorView().findFocus();
        field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps this entry in the suggestions the focused field drops down. */
    public void pick(String suggestion) {
        AutoCompleteTextView field = (AutoCompleteTextView) app.getWindow().getDecorView().findFocus();
        if (!runUntil(() -> position(field, suggestion) >= 0)) {
            throw new AssertionError("no suggestion \"" + suggestion + "\" in " + texts());
        }
        field.showDropDown(); // on a device the list drops down by itself; the host's window has no input focus
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        int pos = position(field, suggestion);
        list.performItemClick(field.getAdapter().getView(pos, null, list), pos, pos);
        field.dismissDropDown(); // as the tap on a device leaves no list behind
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(AutoCompleteTextView field, String suggestion) {
        for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
            if (suggestion.equals(String.valueOf(field.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the input field of the row that shows this label, clears it, then types the text into it. */
    public void type(String label, String text) {
        View v = find(app.getWindow().getDecorView(), label);
        while (v != null && !(v instanceof ViewGroup && field((ViewGroup) v) != null)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("no field \"" + label + "\" in " + texts());
        }
        field((ViewGroup) v).requestFocus();
        field((ViewGroup) v).getText().clear();
        type(text);
    }

    private static boolean inside(View v, View root) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == root) {
                return true;
            }
        }
        return false;
    }

    private static EditText field(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            EditText found = c instanceof EditText ? (EditText) c : c instanceof ViewGroup ? field((ViewGroup) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Chooses the entry with this label from the options menu or its "more" submenu, as the menu key and a tap on it do. */
    public void menu(String label) {
        app.openOptionsMenu();
        MenuItem item = findItem(shadowOf(app).getOptionsMenu(), label);
        if (item == null) {
            throw new AssertionError("no \"" + label + "\" in the menu of " + page());
        }
        app.onOptionsItemSelected(item);
        settle();
    }

    private static MenuItem findItem(Menu menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = label.contentEquals(item.getTitle()) ? item : item.hasSubMenu() ? findItem(item.getSubMenu(), label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the back key. */
    public void back() {
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append(']');
        } else if (v instanceof EditText && ((TextView) v).getHint() != null && ((TextView) v).getHint().length() > 0) {
            sb.append("[hint: ").append(((TextView) v).getHint()).append(']'); // an empty field shows its hint
        }
        if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            sb.append('[').append(w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data
                    : w.getLastLoadData() != null ? w.getLastLoadData().data : w.getLastLoadedUrl()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
