/*
 * A list row that runs a background task while its screen shows a wait indicator, optionally after
 * asking the user with a yes/no dialog. start2 saves the row's label, the screen's commands and
 * its selection handler, offers only an abort choice, then starts the task thread and a watcher
 * thread (run) that joins it. Choosing abort sets state 2 and cancels HttpLoader, so a fetch in
 * the task fails; the watcher then runs the abort action or returns to returnPanel, and afterwards
 * restores commands, handler and busy flag. state also drives createView, isEnabled and isReady.
 */
package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.RefreshListener;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.TextInputListener;

import java.util.Vector;

public final class WaitPage extends ItemRow implements SelectionListener, TextInputListener, RefreshListener,
		Runnable {

	private Choice abortChoice;
	private String pageKey;
	private boolean abortable;
	/**
	 * Shown when the user declines the question or aborts without an abortAction.
	 */
	private BasePanel returnPanel;
	/**
	 * Commands of the screen before start2, put back by run; savedListener is the matching
	 * selection handler.
	 */
	private Vector savedCommands;
	// -1 inaktiv, 0 Rueckfrage, 1 Suche laeuft, 2 abgebrochen
	private int state;
	private Thread taskThread;
	/**
	 * Kept so onRefresh can check isCancelable on the answered dialog.
	 */
	private AlertDialogView confirmDialog;
	private Runnable task;
	private SelectionListener savedListener;
	private ContentScreen screen;
	/**
	 * Runs instead of returning to returnPanel after an abort, on the watcher thread.
	 */
	private Runnable abortAction;
	/**
	 * Row title saved by start2 and restored by createView when not waiting.
	 */
	private String label;

	/**
	 * state keeps its default 0 until setPageController sets it to -1.
	 */
	public WaitPage(final MultiImage icon, final MultiImage altIcon, final String s, final String pageKey) {
		super(icon, altIcon, s);
		this.abortChoice = new Choice(Localizer.getText("CMD_ABORT"), Choice.TYPE_ABORT, 2);
		this.abortable = true;
		this.abortAction = null;
		this.pageKey = pageKey;
	}

	public WaitPage(final MultiImage icon, final MultiImage altIcon, final String s, final boolean selectable,
			final String pageKey) {
		super(icon, altIcon, s);
		this.abortChoice = new Choice(Localizer.getText("CMD_ABORT"), Choice.TYPE_ABORT, 2);
		this.abortable = true;
		this.abortAction = null;
		this.setSelectable(selectable);
		this.pageKey = pageKey;
	}

	/**
	 * Must be called before start or start2, which use the screen.
	 */
	public void setPageController(final ContentScreen screen) {
		this.screen = screen;
		this.state = -1;
	}

	/**
	 * With asking enabled the question is shown and onRefresh continues; otherwise the task starts
	 * at once and the screen is pushed with the page key.
	 */
	public void start(final String question, final Runnable task, final BasePanel returnPanel, final boolean abortable) {
		this.task = task;
		this.abortable = abortable;
		this.returnPanel = returnPanel;
		if (ProgressRequestDialog.isAskEnabled()) {
			this.state = 0;
			this.confirmDialog = new AlertDialogView(this, Localizer.getText("AW_TITLE"), question, 0, Localizer.getText("CMD_YES"),
					Localizer.getText("CMD_NO"), true);
			AppHelper.showScreen((ScreenProvider) this.confirmDialog);
		}
		else {
			this.start2();
			AppHelper.pushPageWithKey(this.screen, null, this.pageKey, 7);
		}
	}

	/**
	 * Runs the task at once, without the question (an offline task needs no internet access).
	 */
	public void start(final Runnable task) {
		// abortable and returnPanel keep their earlier values, abortable being true from the
		// constructor.
		this.task = task;
		this.start2();
	}

	/**
	 * Order matters. The label is saved before createView replaces it with the wait text,
	 * commands are swapped out so only abort is offered, and this page takes over selection so the
	 * abort choice reaches onSelected().
	 */
	public void start2() {
		this.state = 1;
		this.screen.setBusy(true);
		this.label = this.getTitle();
		this.savedCommands = this.screen.replaceCommands(new Vector());
		if (this.abortable) {
			this.screen.addItem(this.abortChoice);
		}
		this.savedListener = this.screen.swapHandler(this);
		this.screen.showItems(this.screen.getItems());
		// A previous cancel leaves HttpLoader without a loader; reset installs one so fetches in
		// this task do not fail at once with code 8.
		HttpLoader.reset();
		this.taskThread = new Thread(this.task);
		this.taskThread.start();
		// The watcher thread (run) waits for the task and then undoes this setup.
		new Thread(this).start();
	}

	/**
	 * Ignored callbacks; the wait row shows no progress values.
	 */
	@Override
	public void setSelection(final int n) {
	}

	@Override
	public void setMode(final int n) {
	}

	@Override
	public void setText(final String s) {
	}

	@Override
	public void setTitle(final String s) {
	}

	@Override
	public void setIndex(final int n) {
	}

	@Override
	public void reset() {
	}

	@Override
	public LinearLayout createView(final int rowId) {
		LinearLayout linearLayout;
		// While waiting the row is rebuilt as progress bar and wait texts, keeping the base row's
		// layout of highlight bar, content and indicator so the inherited fields refer to the new
		// views.
		if (this.state == 1) {
			this.setSubtitle("TA_WAIT");
			this.rowLayout = null;
			this.itemId = rowId;
			(this.itemContainer = new LinearLayout(TalnolorActivity.activity)).setOrientation(LinearLayout.VERTICAL);
			this.itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			this.itemContainer.setId(rowId);
			final int backgroundRes = this.getBackgroundResource();
			if (backgroundRes != 0) {
				this.itemContainer.setBackgroundResource(backgroundRes);
			}
			final LinearLayout progressRow = new LinearLayout(TalnolorActivity.activity);
			progressRow.setGravity(Gravity.CENTER_VERTICAL);
			progressRow.setOrientation(LinearLayout.HORIZONTAL);
			progressRow.addView(ViewFactory.createSmallProgressBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			progressRow.addView(ViewFactory.createTextView(" " + Localizer.getText("CR_SEARCH"), "BR", false,
					this.getTextColor(), 10, this.getTextAlign()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			progressRow.addView(ViewFactory.createTextView("...", "PR", false, this.getTextColor(), 10,
					this.getTextAlign()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			progressRow.addView(ViewFactory.createTextView(Localizer.getText("AW_MOMENT"), "PR", false,
					this.getTextColor(), 10, this.getTextAlign()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.itemContainer.addView(progressRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			this.indicatorView = new ImageView(TalnolorActivity.activity);
			this.indicatorView.setBackgroundResource(this.getArrowResource());
			if (this.isArrowVisible()) {
				this.indicatorView.setVisibility(View.VISIBLE);
			}
			else {
				this.indicatorView.setVisibility(View.GONE);
			}
			(linearLayout = new LinearLayout(TalnolorActivity.activity)).setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(this.isLeftAligned() ? Gravity.LEFT : Gravity.RIGHT);
			linearLayout.setId(rowId);
			this.highlightBar = new ImageView(TalnolorActivity.activity);
			this.highlightBar.setBackgroundResource(de.talnolor.android.jerusalem.R.drawable.linered);
			if (this.isMarkerVisible()) {
				this.highlightBar.setVisibility(View.VISIBLE);
			}
			else {
				this.highlightBar.setVisibility(View.GONE);
			}
			linearLayout.addView(this.highlightBar, 0, new LinearLayout.LayoutParams(this.isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.addView(this.itemContainer, new LinearLayout.LayoutParams(
					(this.isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.LayoutParams.MATCH_PARENT));
			linearLayout.addView(this.indicatorView, new LinearLayout.LayoutParams(
					(this.isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.LayoutParams.WRAP_CONTENT));
			this.rowLayout = linearLayout;
		}
		else {
			// label is null before the first start2, in which case the title is left alone.
			if (this.label != null) {
				this.setSubtitle(this.label);
			}
			linearLayout = super.createView(rowId);
		}
		return linearLayout;
	}

	@Override
	public void onSelected(final Choice choice, final BasePanel basePanel) {
		// Abort acts only while running: state 2 tells the watcher to take the abort path,
		// removing the choice prevents a second abort, and cancel makes a fetch in the task fail.
		// Any other choice, and abort outside state 1, goes to the handler saved by start2.
		if (this.state == 1 && choice == this.abortChoice) {
			this.state = 2;
			this.screen.removeItem(this.abortChoice);
			HttpLoader.cancel();
		}
		else {
			this.savedListener.onSelected(choice, basePanel);
		}
	}

	/**
	 * Triggers the abort at once when the task is running; otherwise the abort choice is forwarded
	 * like any other.
	 */
	public void setAbortAction(final Runnable abortAction) {
		this.abortAction = abortAction;
		this.onSelected(this.abortChoice, this.screen);
	}

	@Override
	public boolean isEnabled() {
		// True only between an abort and the watcher's clean-up.
		return this.state == 2;
	}

	@Override
	public boolean isReady() {
		final boolean ready = super.isReady();
		// Not ready while the task runs, whatever the base class reports.
		return this.state != 1 && ready;
	}

	@Override
	public void run() {
		// An interrupt of the watcher is handled like an abort.
		if (this.taskThread != null) {
			try {
				this.taskThread.join();
			}
			catch (InterruptedException ex) {
				this.state = 2;
				HttpLoader.cancel();
			}
		}
		// After an abort the loader slot is refilled for later requests, then abortAction or the
		// return to returnPanel follows.
		if (this.state == 2) {
			HttpLoader.reset();
			if (this.abortAction != null) {
				this.abortAction.run();
			}
			else {
				AppHelper.pushPageWithKey(this.returnPanel, null, this.pageKey, 9);
			}
		}
		// After either path the screen gets back its commands, handler and normal state, and the
		// rows are redrawn with the saved label.
		this.state = -1;
		this.screen.replaceCommands(this.savedCommands);
		this.screen.swapHandler(this.savedListener);
		this.screen.setBusy(false);
		this.screen.showItems(this.screen.getItems());
	}

	/**
	 * Answer to the start question: no returns to returnPanel; yes starts the task and pushes the
	 * screen, first switching further questions off when confirmDialog.isCancelable() holds.
	 */
	@Override
	public void onRefresh(final boolean confirmed, final int n) {
		if (!confirmed) {
			AppHelper.pushPageWithKey(this.returnPanel, null, this.pageKey, 9);
		}
		else {
			if (this.confirmDialog.isCancelable()) {
				ProgressRequestDialog.setAskEnabled(false);
			}
			this.start2();
			AppHelper.pushPageWithKey(this.screen, null, this.pageKey, 7);
		}
	}
}
