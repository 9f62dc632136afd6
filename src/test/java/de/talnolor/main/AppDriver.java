package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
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
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;
import de.talnolor.ui.RecordStoreCache;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for tests and the launcher: starts the app as the launcher does and reads what it shows. */
public final class AppDriver {

    public final Talnolor app;

    private AppDriver(Talnolor app) {
        this.app = app;
    }

    /** Sends the launcher intent to TalnolorStarter and starts the activity it forwards to. */
    public static AppDriver launch() {
        // The app's statics outlive a test, its files don't: forget the record stores cached before.
        RecordStoreCache.deleteAll();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone is used by touch
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TalnolorStarter.class);
        TalnolorStarter starter = Robolectric.buildActivity(TalnolorStarter.class, launch).setup().get();
        Intent forwarded = shadowOf(starter).getNextStartedActivity();
        return new AppDriver(Robolectric.buildActivity(Talnolor.class, forwarded).setup().get());
    }

    /** Leaves the app as the home key does: the activity pauses and stops, and the page on view stops its timers. */
    public void leave() {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds or 30 s have passed. */
    public boolean runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts());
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text key by key into the field that has the focus. */
    public void type(String text) {
        TextView field = (TextView) app.getWindow().getDecorView().findFocus();
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    /** Taps the input field of the row that shows this label, then types the text into it. */
    public void type(String label, String text) {
        View v = find(app.getWindow().getDecorView(), label);
        while (v != null && !(v instanceof ViewGroup && field((ViewGroup) v) != null)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("no field \"" + label + "\" in " + texts());
        }
        field((ViewGroup) v).requestFocus();
        type(text);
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

    /** Chooses the entry with this label from the options menu, as the menu key and a tap on it do. */
    public void menu(String label) {
        app.openOptionsMenu();
        Menu menu = shadowOf(app).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle())) {
                app.onOptionsItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no \"" + label + "\" in the menu of " + page());
    }

    /** Presses the back key. */
    public void back() {
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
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
            sb.append('[').append(w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data : w.getLastLoadedUrl()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
