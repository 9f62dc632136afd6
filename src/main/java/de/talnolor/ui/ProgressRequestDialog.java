package de.talnolor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talnolor.android.ConfirmDialog;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.RequestListener;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.TextInputListener;

import java.util.Vector;

/**
 * Dialog showing the progress of a running request and allowing it to be cancelled.
 */
public final class ProgressRequestDialog extends ViewScreen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, SelectionListener, TextInputListener, ScreenProvider, Runnable {

	/**
	 * Ausf&uuml;hrender Thread 
	 */
	private Thread worker = null;

	/**
	 * Befehl, der die Aktion f&uuml;r den akzeptierenden Dialog ausl&ouml;st
	 * 
	 */
	Choice okCommand = new Choice(Localizer.getText("CMD_OK"), Choice.OK, 1);

	/**
	 * Befehl, der die Aktion f&uuml;r den ablehnenden Dialog ausl&ouml;st
	 */
	Choice abortCommand = new Choice(Localizer.getText("CMD_ABORT"), Choice.CANCEL, 2);

	/**
	 * Befehl, der die laufende Verarbeitung abbricht
	 */
	Choice cancelCommand = new Choice(Localizer.getText("CMD_ABORT"), Choice.STOP, 2);
	
	/**
	 * State: 0 = startup (all selections possible);
	 * 1 = processing (cancel selectable); 2 = cancelled (none selectable)
	 */
	int state;

	/**
	 * messages importantly generated during processing
	 */
	Vector messages;
	 
	/**
	 * Vector with entries for every level of the processing stack
	 */
	Vector progressEntries = new Vector();

	/**
	 * bytes download until now
	 */
	int totalBytes = 0;
	
	/**
	 * success or abortion info?
	 */
	int clickResult;
	
	/**
	 * actual line of info
	 */
	String statusMessage;
	
	/**
	 * is cancel button visible?
	 */
	private boolean showCancel = true;
	
	//Visualization	
	
	/**
	 * Layout of the dialog
	 */
	LinearLayout rootLayout = null;
	
	/**
	 * ProgressBar component of the dialog
	 */
	private ProgressBar progressBar = null;

	/**
	 * TextView component for headline
	 */
	TextView titleView = null;

	/**
	 * TextView component for description
	 */
	TextView momentView = null;

	/**
	 * TextView component for download size
	 */
	TextView sizeView = null;

	/**
	 * TextView component for status info 
	 */
	TextView messageView = null;

	/**
	 * Shows status info as a toast
	 */
	Toast toast = null;
	
	/**
	 * last status info set
	 */
	String lastMessage = "";
	
	/**
	 * encapsulated view
	 */
	Dialog dialog = null;

	/**
	 * headline of the Dialog
	 */
	String title = Localizer.getText("AW_TITLE");

	private RequestListener callback;

	protected ConfirmDialog builder;

	private String message;

	private Runnable action;

	private View.OnClickListener cancelListener;

	private int callbackCode;

	/**
	 * constructor: likewise ProgressDialog and superclass
	 */
	public ProgressRequestDialog(final String message, final Runnable action, final String abortString, final View.OnClickListener cancel, final long timeout,
			final String defaultString  , RequestListener callback, int callbackCode ) {

		// The message always has the localized AW_INTVERB text appended after a blank line.
		this.message = message + "\n\n" + Localizer.getText("AW_INTVERB");
		this.action = action;
		this.callback = callback;
		this.callbackCode = callbackCode;
		this.cancelListener = cancel;
		
		final Activity context = TalnolorActivity.activity;
		
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		// The text views are created here but only the progress bar is added to rootLayout in this
		// constructor.
		titleView = createTextView();
    	momentView = createTextView();
		
		// SDK versions above 3 get the inverse large spinner style; older ones get the plain large
		// style.
		progressBar = ViewFactory.createProgressBar(
                AppHelper.getSdkVersion() > 3 ? android.R.attr.progressBarStyleLargeInverse : android.R.attr.progressBarStyleLarge );
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	

		
		sizeView = createTextView();
		messageView= createTextView();
		
		
		// Building the dialog is posted to the UI thread, so builder, dialog, messages and toast
		// stay null until that task has run. onResume and setTitle dereference them and must not
		// run earlier.
		TalnolorActivity.activity.runOnUiThread( new ProgressDialogBuilderTask(
				this,abortString,timeout,defaultString,this ,this ) );

	}

	/**
	 * No abort text, cancel listener or default string, and a timeout of -1. With a null abort
	 * text the dialog gets no negative button.
	 */
	public ProgressRequestDialog(final String message, final Runnable action, RequestListener callback, int callbackCode) {

		this(message,action,null,null,-1,null, callback, callbackCode);
	}

	/**
	 * Progress callbacks may come from any thread, so view changes are always posted to the UI
	 * thread.
	 */
	private void postUiUpdate() {
		TalnolorActivity.activity.runOnUiThread( new UpdateViewTask( this ) );
	}
	 
	/**
	 * overrides method of superclass
	 */
	@Override
	public void onResume() {
		super.onResume();
		postUiUpdate();
		// If asking is disabled, the request starts at once, as if OK had been chosen.
		builder.startCountdown();
		if( !isAskEnabled() ) {
			onSelected(okCommand,this);
		}
	}

	/**
	 * Triggers the OK command when the mapped key code is 8.
	 */
	@Override
	public void onStepOne(int keyCode) {
		// Only a mapped key code of 8 acts. Every other key is ignored.
		if (mapKeyCode(keyCode) == 8) {
			onSelected(okCommand, this);
		return;
		}
	}
	
	/**
	 * For OK, the created processing thread is started;
	 * for Cancel, it is cancelled.
	 */
	@Override
	public void onSelected(Choice selectedItem, BasePanel parent) {
		// State machine: OK and abort act only in state 0, and cancel acts only in state 1. In
		// state 2 every selection is ignored, so repeated cancel clicks do nothing.
		if (state == 0) {
			if (selectedItem == okCommand) {
				state = 1;
				// The menu switches from OK/abort to cancel before the worker starts.
				removeItem(okCommand);
				removeItem(abortCommand);
				if (showCancel) {
					addItem(cancelCommand);
				}
				postUiUpdate(); 
				HttpLoader.reset();
				// The worker runs the action. A second thread (run) waits for it and handles the
				// end of a cancelled request.
				worker = new Thread(action);
				worker.start();
				new Thread(this).start();
			} else if (selectedItem == abortCommand) {
				// Abort before processing reports callbackCode without running the action.
				callback.onSelect(callbackCode);
			}
		} else if (state == 1) {
			if (selectedItem == cancelCommand) {
				// State 2 is set before cancelling the loader, because run checks it after the
				// worker ends.
				state = 2;
				postUiUpdate();
				HttpLoader.cancel();
			}
		}
	}

	/**
	 * Visualizes boundaries of a subtask (layer pushed onto the processing stack).
	 * @param count number of independent subtasks of this type
	 */
	@Override
	public void setSelection(int count) {
		// A count of 0 pushes a level that is already complete (1 of 1). Otherwise the level
		// starts at 0 of count.
		if (count == 0) {
			progressEntries.addElement(new int[]{ 1, 1 });
		} else {
			progressEntries.addElement(new int[]{ 0, count });
		}
		postUiUpdate();
	}

	/**
	 * Modifies a boundary, e.g., when determining the number of images.
	 * @param mode actual number of the subtask (starting from 0) or exact number (> 0)
	 */
	@Override
	public void setMode(int mode) {
		// Throws NoSuchElementException if no level has been pushed.
		int[] entry = (int[]) progressEntries.lastElement();
		entry[0] = mode;
		postUiUpdate();
	}

	/**
	 * Proceeds in the visualized task (if popped).
	 */
	@Override
	public void reset() {
		// Pops the top level and advances its parent by one. At least two levels must exist. For
		// arrays, removeElement matches by identity, so the exact top entry is removed even when
		// an equal-valued entry lies below it.
		progressEntries.removeElement(progressEntries.lastElement());
		int entry[] = (int[]) progressEntries.lastElement();
		entry[0]++;
		postUiUpdate();
	}

	/** 
	 * Indicates how much additional memory between two HTTP responses (increasing counter)
	 */
	@Override
	public void setIndex(int bytes) {
		totalBytes += bytes;
		postUiUpdate();
	}

	/**
	 * Displays additional processing information in case of a restart.
	 * @param message new status
	 */
	@Override
	public void setText(String message) {
		statusMessage = message;
		postUiUpdate();
	}

	/**
	 * Displays a message of global importance.
	 */
	@Override
	public void setTitle(String message) {
		// messages is pre-sized with null entries, so size() > 0 holds once the dialog task has
		// run, and a null last element never equals the message.
		if ((messages.size() > 0)&&(!message.equals(messages.lastElement()))) {
		AppHelper.showMessageOnUi(message, false);
		}
	}

	/**
	 * Indicates whether the request was cancelled (state 2).
	 */
	@Override
	public boolean isEnabled() {
    return (state == 2);
	}
	
	/**
	 * runs the load process
	 */
	@Override
	public void run() {
		try {
			// An interrupt while waiting is treated like a cancel.
			worker.join();
			} catch (InterruptedException e) {
			state = 2;
			HttpLoader.cancel();
			}
		
		// Only a cancelled request dismisses the dialog and reports back here. If the worker ends
		// in state 1, this method does nothing.
		if (state == 2) {
			
			HttpLoader.reset();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// clickResult is -2 only after the abort button. Only then is the cancel listener
			// called, with a null view; every other cancel reports callbackCode.
			if ((cancelListener != null)&&(clickResult == -2)) {
				cancelListener.onClick(null);
			} else {
				callback.onSelect(callbackCode);
			}
		}
	}
	
	/**
	 * A missing value counts as disabled, so by default the request starts without asking.
	 */
	public static boolean isAskEnabled() {
		String value = RecordStoreCache.open("ask").getString("ask");
		return value != null && !value.equals("0");
	}
	
	public static void setAskEnabled(boolean ask) {
		RecordStoreCache.open("ask").put("ask",ask ? "1" : "0");
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public Dialog createDialog() {
		return dialog;
	}

	/**
	 * OnClick
	 */
	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		// Both a button click and cancelling the dialog act as cancel, and they have an effect
		// only in state 1.
		onSelected(cancelCommand, this);
	}

	/**
	 * OnCancel
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		onSelected(cancelCommand, this);
	}

	private TextView createTextView() {
		final TextView textView = ViewFactory.createTextView(null, null, true);
    	textView.setTextColor(Color.WHITE);
		return textView;
	}

	@Override
	public BasePanel getScreen() {
		return this;
	}

}
