/*
 * Signals that a SearchTask has finished loading its results.
 */
package de.talnolor.android;

public interface LoadCallback {
    void onLoaded();
}
