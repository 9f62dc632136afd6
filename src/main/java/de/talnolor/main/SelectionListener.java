/*
 * Declares one callback, onSelect2, that receives a single int argument.
 */
package de.talnolor.main;

public interface SelectionListener
{
    void onSelect2(final int dirtyRect);
}
