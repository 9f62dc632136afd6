/*
 * Callback interface with one method that receives a string.
 */
package de.talnolor.android.livemap;

public interface TextListener {
    public void accept(String s);
}
