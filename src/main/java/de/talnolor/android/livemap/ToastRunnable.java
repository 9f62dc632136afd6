/*
 * Runnable that shows its message as a short toast on the app activity, and shows nothing for a
 * null or empty message.
 */
package de.talnolor.android.livemap;

import android.widget.Toast;

import de.talnolor.android.launcher.TalnolorActivity;

class ToastRunnable implements Runnable {
	final MapScreen owner;
	final String message;
	
	ToastRunnable (MapScreen owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	public void run() {
		if (message != null && message.length () > 0)
			Toast.makeText (TalnolorActivity.activity, message, Toast.LENGTH_SHORT).show ();
	}
}
