/*
 * Callback contract reporting a state change with verbosity flag, status code and progress.
 */
package de.talnolor.android;

public interface StateListener {
    public void onStateChanged(boolean verbose, int statusCode, int progress);
}
