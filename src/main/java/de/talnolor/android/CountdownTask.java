/*
 * Timer task driving a confirm dialog's countdown. Each run posts the remaining time to the UI
 * thread. Once the end time has passed, it cancels the dialog's timer, shows the timeout toast
 * when a label exists and calls the negative listener with the negative button.
 */
package de.talnolor.android;

import java.util.TimerTask;

import de.talnolor.android.launcher.TalnolorActivity;

class CountdownTask extends TimerTask {

	final long endTime;
	final ConfirmDialog owner;

	CountdownTask(ConfirmDialog owner, long endTime) {
		super();
		this.owner = owner;
		this.endTime = endTime;
	}

	public void run() {
		long now = System.currentTimeMillis();

		long timeToEnd = endTime - now;

		// The listener is invoked on the timer thread, and the final label update still follows,
		// showing the negative remainder as 0.
		if (timeToEnd <= 0) {
			owner.countdownTimer.cancel();
			if (owner.timeoutLabel != null) {
				TalnolorActivity.activity.runOnUiThread(new ShowToastTask(this));
			}
			owner.negativeListener.onClick(owner.negativeButton);
		}

		TalnolorActivity.activity.runOnUiThread(new UpdateCountdownTask(
				this, timeToEnd));
	}

}
