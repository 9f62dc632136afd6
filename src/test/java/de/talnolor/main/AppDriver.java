package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import de.talnolor.android.TalnolorStarter;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Does the host's part for tests and the launcher: starts the app as the launcher does and reads what it shows. */
public final class AppDriver {

    public final Talnolor app;

    private AppDriver(Talnolor app) {
        this.app = app;
    }

    /** Sends the launcher intent to TalnolorStarter and starts the activity it forwards to. */
    public static AppDriver launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TalnolorStarter.class);
        TalnolorStarter starter = Robolectric.buildActivity(TalnolorStarter.class, launch).setup().get();
        Intent forwarded = shadowOf(starter).getNextStartedActivity();
        return new AppDriver(Robolectric.buildActivity(Talnolor.class, forwarded).setup().get());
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

    /** Clicks the view showing this text, in the dialog on top if there is one, else on the screen. */
    public void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts());
        }
        // A row takes the click on its own view, not on the text inside it.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the input field of the row labelled so, after a tap on the field. */
    public void type(String label, String text) {
        EditText field = field(label);
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks this entry from the suggestions of the field labelled so. */
    public void pick(String label, String suggestion) {
        AutoCompleteTextView field = (AutoCompleteTextView) field(label);
        if (!runUntil(() -> position(field, suggestion) >= 0)) {
            throw new AssertionError("no suggestion \"" + suggestion + "\" for " + label);
        }
        field.showDropDown(); // the list drops down by itself only in a window with the input focus
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(position(field, suggestion));
        field.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the options menu and picks the item with this title. */
    public void menu(String title) {
        Menu menu = new RoboMenu(app);
        app.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                app.onOptionsItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item \"" + title + "\"");
    }

    private static int position(AutoCompleteTextView field, String suggestion) {
        for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
            if (suggestion.equals(String.valueOf(field.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    private EditText field(String label) {
        for (View v = find(app.getWindow().getDecorView(), label); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            EditText field = editText(v);
            if (field != null) {
                return field;
            }
        }
        throw new AssertionError("no field \"" + label + "\" in " + texts());
    }

    private static EditText editText(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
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
