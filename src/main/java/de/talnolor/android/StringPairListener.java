package de.talnolor.android;

/**
 * Listener interface for value changes of keyed entries.
 */
public interface StringPairListener {
	/**
	 * Method for reporting value changes.
	 * @param value	the changed value
	 * @param key the key of the changed entry
	 */
    public void onValuesChanged(String value, String key);
}
