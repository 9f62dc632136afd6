/*
 * Handles the keyboard action key in the finder's input field by hiding the soft keyboard and
 * forcing the suggestion adapter to load.
 */
package de.talnolor.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final LocationFinderView owner;

    SearchEditorActionListener(LocationFinderView view) {
        owner = view;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager)
                TalnolorActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(owner.inputView.getWindowToken(), 0);
        owner.resultAdapter.forceLoad();
        // Returning true marks the action as consumed, so the editor does not run its default
        // handling, such as moving focus.
        return true;
    }
}
