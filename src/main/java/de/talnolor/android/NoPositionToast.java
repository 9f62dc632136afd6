package de.talnolor.android;

import android.widget.Toast;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.ui.Localizer;

/**
 * Runs via Talnolor.activity.runOnUiThread, since a Toast must be shown on the UI thread.
 */
final class NoPositionToast implements Runnable {

		@Override
		public void run() {
			Toast.makeText(TalnolorActivity.activity,
					Localizer.getText("NO_POS"),
					Toast.LENGTH_LONG).show();
		}
	}
