/*
 * Runs on the UI thread and builds the progress dialog for its ProgressRequestDialog. It creates
 * the dialog with a back button and an optional abort button, then registers the OK and abort
 * commands. It also prepares the message slots and the toast and leaves the dialog waiting in
 * state 0.
 */
package de.talnolor.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import de.talnolor.android.ConfirmDialog;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.SelectionListener;

import java.util.Vector;

class ProgressDialogBuilderTask implements Runnable {
	
	final ProgressRequestDialog dialogHost;
	final String text;
	final long delayMs;
	final String actionLabel;
	final DialogInterface.OnCancelListener cancelListener;
	final SelectionListener callback;

	ProgressDialogBuilderTask( final ProgressRequestDialog dialogHost, 
			final String text,
			final long delayMs,
			final String actionLabel,
			final DialogInterface.OnCancelListener cancelListener,
			final SelectionListener callback) {
		this.dialogHost = dialogHost;
		this.text = text;
		this.delayMs = delayMs;
		this.actionLabel = actionLabel;
		this.cancelListener = cancelListener;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		dialogHost.builder = new ConfirmDialog(TalnolorActivity.activity);
		dialogHost.builder.setPositive( Localizer.getText("CMD_BACK"), new BackClickListener(this) );
		// The abort button with its countdown exists only when abort text was passed in.
		if( text != null ) {
			dialogHost.builder.setNegative( text, new AbortClickListener(this), delayMs, actionLabel );
		}
		dialogHost.builder.setContent(dialogHost.rootLayout);
		dialogHost.dialog = dialogHost.builder.build();
		dialogHost.dialog.setTitle(dialogHost.title);
		dialogHost.dialog.setOnCancelListener( cancelListener );
		
		dialogHost.addItem(dialogHost.okCommand);
		dialogHost.addItem(dialogHost.abortCommand);
		dialogHost.setListener(callback);

		// setSize(5) fills five null slots, which UpdateViewTask skips.
		dialogHost.messages = new Vector( 5 );
		dialogHost.messages.setSize( 5 );
		dialogHost.toast = Toast.makeText( TalnolorActivity.activity, "", Toast.LENGTH_SHORT );

		// State 0 waits for OK, and setSelection(1) pushes the root progress level {0,1}. Because
		// of this, reset() still finds a parent level after popping a child.
		dialogHost.state = 0;
		dialogHost.setSelection(1);
	}
};
