/*
 * Abort button handler that asks the dialog to stop the running request.
 */
package de.talnolor.ui;

import android.view.View;

final class AbortClickListener implements View.OnClickListener {

	final ProgressDialogBuilderTask owner;

	AbortClickListener(ProgressDialogBuilderTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// -2 makes the finished request call the cancel listener.
		owner.dialogHost.clickResult = -2;
		
		owner.dialogHost.onSelected(owner.dialogHost.cancelCommand,owner.dialogHost);
		
	}
}
