/*
 * Callback reporting whether a date was accepted, with day, month and year.
 */
package de.talnolor.android;

public interface DateChangeListener {
    public void onDateChanged(boolean ok, int day, int month, int year);
}
