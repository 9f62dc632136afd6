/*
 * Checked exception thrown when a MapScreen is constructed, which the load tasks store as the
 * loader's load error.
 */
package de.talnolor.android.livemap;

public class LiveMapException extends Exception {

	public LiveMapException() {
		super ();
	}

	public LiveMapException(String message) {
		super(message);
	}
}
