/*
 * Runnable posted to the UI thread by CountdownTask that shows the dialog's timeout label as a
 * short toast.
 */
package de.talnolor.android;

import android.widget.Toast;

import de.talnolor.android.launcher.TalnolorActivity;

class ShowToastTask implements Runnable {

	final CountdownTask task;

	ShowToastTask(CountdownTask task) {
		super();
		this.task = task;
	}

	public void run() {
		Toast.makeText(TalnolorActivity.activity, task.owner.timeoutLabel,
				Toast.LENGTH_SHORT).show();
	}
}
