package de.talnolor.main;

/**
 * Value field that additionally supports text input.
 */
public interface TextInputListener extends ValueListener {

    public void reset();

    public void setTitle(String title);

    /**
     * Implementors report whether the field currently accepts input.
     */
    public boolean isEnabled();

    public void setMode(int mode);

    public void setSelection(int position);
}
