/*
 * Decides what happens when the user answers a dialog. It either shows a fixed ScreenProvider or
 * pushes the stored source and target windows with the message and request code. The constructor
 * chosen sets the mode through useView, and confirm returns false for every request.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.ui.AppHelper;

public class RequestCallback implements RequestListener {
    private BasePanel window;
    private BasePanel targetWindow;
    private ScreenProvider view;
    private String message;
    private int requestCode;
    private boolean useView; // Use view as callback

    public RequestCallback(BasePanel source, BasePanel window, String text, int key) {
        this.window = source;
        this.message = text;
        this.requestCode = key;

        this.targetWindow = window;
        // dont use a screen as callback
        this.useView = false;
        return;
    }

    public RequestCallback(BasePanel source, BasePanel window, int key) {
        this(source, window, null, key);
        return;
    }

    /**
     * Only view is set here; the window fields stay null, and onSelect does not read them in this
     * mode.
     */
    public RequestCallback(ScreenProvider view) {
        // Set screen to use as callback
        this.view = view;
        // use a screen as callback
        this.useView = true;
        return;
    }

    @Override
    public void onSelect(int key) {
        if (useView) {
            AppHelper.showScreen(view);
        } else {
            AppHelper.pushPageWithKey(window, targetWindow, message, requestCode);
        }
        return;
    }

    @Override
    public boolean confirm(int key, String msg) {
        return false;
    }
}
