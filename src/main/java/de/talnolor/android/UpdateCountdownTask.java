/*
 * Runnable posted to the UI thread that appends the remaining whole seconds, rounded up, to the
 * negative button label.
 */
package de.talnolor.android;

class UpdateCountdownTask implements Runnable {

	final long timeToEnd;
	final CountdownTask task;

	UpdateCountdownTask(CountdownTask countdownTask, long timeToEnd) {
		super();
		this.task = countdownTask;
		this.timeToEnd = timeToEnd;
	}

	public void run() {
		// 1500 ms shows 2; a negative remainder after expiry shows 0.
		String seconds = Integer.toString((int) Math.ceil(Math.max(timeToEnd,
				0) / 1000.0));
		task.owner.negativeButton.setText(task.owner.negativeLabel + " (" + seconds
				+ ")");
	}
}
