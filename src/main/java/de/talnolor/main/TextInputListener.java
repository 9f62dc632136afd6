package de.talnolor.main;

/**
 * Value field that additionally supports text input.
 */
public interface TextInputListener extends ValueListener {

    public void reset();

    public void setTitle(String title);

    /**
     * Implementors report whether the request was cancelled; a running request then stops, and
     * its errors are not reported.
     */
    public boolean isEnabled();

    public void setMode(int mode);

    public void setSelection(int position);
}
