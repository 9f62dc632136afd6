/*
 * Posted to the UI thread by LocationFinderView.setText to put text into the input field. It does
 * nothing while that field is still null.
 */
package de.talnolor.ui;

class SetInputTextRunnable implements Runnable {
    final LocationFinderView owner;
    final String text;

    SetInputTextRunnable(LocationFinderView view, String value) {
        owner = view;
        text = value;
    }

    @Override
    public void run() {
        if (null != owner.inputView) {
            owner.inputView.setText(text);
        }
    }
}
