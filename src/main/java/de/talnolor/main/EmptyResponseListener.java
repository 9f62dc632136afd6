/*
 * Implements every ResponseListener callback as an empty method, with isEnabled always false, for
 * callers that need a listener but ignore status, text, data and errors.
 */
package de.talnolor.main;

public class EmptyResponseListener implements ResponseListener {
    public void setTitle(String text) {
    }

    public boolean isEnabled() {
        return false;
    }

    public void setSelection(int off) {
    }

    public void setMode(int mode) {
    }

    public void setText(String text) {
    }

    public void setIndex(int index) {
    }

    public void reset() {
    }

    public void onStatus(int what, String text) {
    }

    public void onError(NetworkException exception) {
    }

    public void onData(byte[] text) {
    }

}
