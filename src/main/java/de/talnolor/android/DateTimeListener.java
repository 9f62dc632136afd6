/*
 * Joins StateListener and DateChangeListener so one object receives both callbacks.
 */
package de.talnolor.android;

public interface DateTimeListener extends StateListener, DateChangeListener
{
}
