/*
 * Callback through which a form field reports that its value has changed.
 */
package de.talnolor.android.ui;

public interface FieldListener
{
    public abstract void onFieldUpdated(FormField field);
}
