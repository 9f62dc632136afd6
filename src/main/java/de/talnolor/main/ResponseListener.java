/*
 * Adds network error, raw data and status callbacks to text input.
 */
package de.talnolor.main;

public interface ResponseListener extends TextInputListener {
    public void onError(NetworkException exception);
    public void onData(byte text[]);
    public void onStatus(int what, String text);
}
