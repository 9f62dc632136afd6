/*
 * Callback that passes a new index value to whoever implements it.
 */
package de.talnolor.main;

public interface IndexListener
{
    void onIndexChanged(int idx);
}
