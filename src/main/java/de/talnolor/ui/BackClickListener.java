/*
 * Back button handler that stops the running request and then reports through the request
 * callback.
 */
package de.talnolor.ui;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final ProgressDialogBuilderTask owner;

	BackClickListener(ProgressDialogBuilderTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// -1 sends the end to the callback, unlike -2.
		owner.dialogHost.clickResult = -1;
		owner.dialogHost.onSelected(owner.dialogHost.cancelCommand,owner.dialogHost);
		
	}
}
