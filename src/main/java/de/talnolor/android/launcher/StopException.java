/*
 * Checked exception with no fields or message, used only as a signal.
 */
package de.talnolor.android.launcher;

@SuppressWarnings("serial")
public class StopException extends Exception {
}
