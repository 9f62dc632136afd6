package de.talnolor.main;

/**
 * Receives the result code of a confirmation and the index of the choice
 * selected by the user.
 */
public interface RequestListener {

    /**
     * Receives the confirmation's result code together with its text content.
     */
    public boolean confirm(int resultcode, String content);

    public void onSelect(int index);
}
