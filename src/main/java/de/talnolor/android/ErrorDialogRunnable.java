/*
 * Shows a non-cancelable alert with the given title and message on the launcher activity and logs
 * it as an error. Its only button, through DialogClickListener, releases threads waiting on the
 * shared lock.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.util.Log;

import de.talnolor.android.launcher.TalnolorActivity;

final class ErrorDialogRunnable implements Runnable {
		final String title, message;
		final Object lock;

		ErrorDialogRunnable(String title, String message, Object lock) {
			this.title = title;
			this.message = message;
			this.lock = lock;
		}

		@Override
		public void run() {
			AlertDialog alert = new AlertDialog.Builder(TalnolorActivity.activity)
					.setTitle(title).setMessage(message).setCancelable(false)
					.setNeutralButton(JNICallback.okLabel, new DialogClickListener(this))
					.create();
			Log.e(title, message);
			alert.show();
		}
	}
