package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowWebView;

/** Does the host's part for tests and the launcher: starts the app as the launcher does and reads what it shows. */
public final class AppDriver {

    public final Talnolor app;

    private AppDriver(Talnolor app) {
        this.app = app;
    }

    /** Sends the launcher intent to TalnolorStarter and starts the activity it forwards to. */
    public static AppDriver launch() {
        // A new process on a device: the record store cache of an app started before in this JVM
        // would point at records that the fresh files folder no longer has.
        RecordStoreCache.deleteAll();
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
        // A row's text sits inside the view that takes its clicks.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the input field of the row that shows this label. */
    public void type(String label, String text) {
        View v = find(app.getWindow().getDecorView(), label);
        while (v != null && !(v instanceof ViewGroup && field((ViewGroup) v) != null)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("no field \"" + label + "\" in " + texts());
        }
        field((ViewGroup) v).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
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
