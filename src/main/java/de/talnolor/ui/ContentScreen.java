/*
 * Builds one screen as a vertical root layout: a hidden message area on top, a scroll view that
 * takes the remaining height, and a hidden footer. Rows are held in two arrays, items2 for the
 * selectable list and primaryItems for the detail rows, and each change posts a rebuild or
 * refresher runnable to the UI thread through the activity. Focus, click and long-click callbacks
 * turn a view's id into a list index through selectItem, then report a Choice to the listener,
 * which setListener always wraps in a CommandForwarder. Menu commands added through addItem are
 * recorded so that clearItems and replaceCommands remove only those. Resuming restarts a polling
 * timer while tasks is non-empty, and pausing cancels it and records the root size.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import de.talnolor.android.MyScrollView;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.MainMenu;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

public class ContentScreen extends ViewScreen implements View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener,
		View.OnLongClickListener {

	/**
	 * Shared by all instances and written in onPause from rootLayout, together with
	 * lastLayoutHeight; it stays 0 until some screen has been paused once.
	 */
	public static int lastLayoutWidth = 0;

	public static int lastLayoutHeight = 0;

	/**
	 * Reported to the listener by onFocusChange each time a row view gains focus.
	 */
	public static final Choice focusCommand = new Choice("",
			Choice.TYPE_SCREEN, 2);

	/**
	 * Sent by onClick when the selected row's getCommand(true) returns null.
	 */
	public static final Choice okCommand = new Choice(
			Localizer.getText("CMD_OK"), Choice.TYPE_OK, 0);

	public static final Choice backCommand = new Choice(
			Localizer.getText("CMD_BACK"), Choice.TYPE_BACK, 1);

	protected LinearLayout rootLayout = null;
    LinearLayout contentView3 = null;
    MyScrollView scrollView = null;

	public final Choice titleCommand = new Choice(
			Localizer.getText("REQ_TITLE"), Choice.TYPE_SCREEN, 30);

	protected final Choice quitCommand = new Choice(
			Localizer.getText("CMD_QUIT"), Choice.TYPE_SCREEN, 60);

	protected final Choice quitSideCommand = new Choice(Localizer
			.getText("CMD_QUIT"), Choice.TYPE_SIDE, 30);

	protected boolean showButtons = true;

	protected boolean showLogo = true;

	protected boolean pendingUpdate = false;

	protected boolean loadingFlag = false;

	protected int selectionIndex = 0;

	/**
	 * Set by setItems2 and showItem; setFirstItemFlag passes the busy state to its first row.
	 */
	ItemRow[] primaryItems = null;

	/**
	 * The list that selectedIndex indexes into; row view ids are used as indices into this array.
	 */
	ItemRow[] items2 = null;
	
	private ItemRow[] unusedItems = null;

	private ItemRow currentItem = null;

	private LinearLayout currentView = null;

	LinearLayout[] itemViews = null;

	LinearLayout messageView = null;

	private LinearLayout footerView = null;

	/**
	 * -1 means nothing is selected; showCurrentItem sets it back to -1.
	 */
	private int selectedIndex = -1;

	/**
	 * restartTimer replaces this object instead of reusing it, because a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	private Timer refreshTimer = new Timer();

	/**
	 * Holds ItemRow objects (setConfiguration casts them); while it is non-empty, restartTimer
	 * schedules the scroll-visibility polling.
	 */
	Vector tasks = new Vector();

	private boolean busy = false;

	MainMenu controller = new MainMenu();

	/**
	 * Commands added through this class's addItem, so that clearItems removes those and leaves
	 * other menu entries in place.
	 */
	private Vector addedCommands = new Vector();

	public ContentScreen() {

		// This runs before any view is created, so rootLayout, scrollView and the other view
		// fields are still null at this point.
		controller.addItems(this);

		messageView = new LinearLayout(TalnolorActivity.activity);
		messageView.setOrientation(LinearLayout.VERTICAL);
		messageView.setVisibility(View.GONE);

		contentView3 = (LinearLayout) TalnolorActivity.activity
				.getLayoutInflater().inflate(R.layout.content_view, null);

		scrollView = new MyScrollView(TalnolorActivity.activity);

		footerView = new LinearLayout(TalnolorActivity.activity);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.setVisibility(View.GONE);

		rootLayout = new LinearLayout(TalnolorActivity.activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		rootLayout.setBackgroundColor(Constants.BACKGROUND_COLOR);

		// Index 0 places the message view first; the scroll view gets height 0 with weight 1, so
		// it fills whatever space the message and footer views leave after wrapping their content.
		rootLayout.addView(messageView, 0, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0, 1.0f));

		rootLayout.addView(footerView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}

	@Override
	public void setListener(SelectionListener newListener) {

		// Each listener passed in is wrapped in a CommandForwarder bound to this screen before the
		// superclass stores it.
		super.setListener(new CommandForwarder(this, newListener));

	}

	/**
	 * Synchronized so that reading and replacing the listener happen as one step with respect to
	 * the other synchronized methods; it returns whatever getListener held before the swap.
	 */
	public synchronized SelectionListener swapHandler(
			SelectionListener newListener) {

		SelectionListener oldListener = getListener();
		setListener(newListener);
		return oldListener;

	}

	/**
	 * Display a single item.
	 * 
	 * @param item
	 *            the item to display
	 */
	protected void showItem(ItemRow item) {
		setItems2(new ItemRow[] { item });
	}

	protected void setItems2(ItemRow[] items) {
		// The field changes at once on the calling thread, while the view update runs later on the
		// UI thread.
		primaryItems = items;
		TalnolorActivity.activity.runOnUiThread(new LayoutRefresher(this));
	}

	protected void showItems(ItemRow[] items) {

		showItemsAt(items, this.selectedIndex);

	}

	protected void showItemsAt(ItemRow[] items, int selectIndex) {

		items2 = items;
		TalnolorActivity.activity.runOnUiThread(new LayoutRebuildTask(this));
		// A -1 index becomes 0, so showItems with no selection selects the first row; if that row
		// has a detail item, showItem posts a LayoutRefresher after the rebuild posted on the line
		// above.
		selectItem(selectIndex == -1 ? 0 : selectIndex);

	}

	protected void showCurrentItem(ItemRow item) {
		currentItem = item;
		// A "default" style is replaced by "TA_EMPTY" before the view is built; getStyle must not
		// return null here.
		if (currentItem.getStyle().equals("default")) {
			currentItem.setStyle("TA_EMPTY");
			
		}

		// Clears the selection; -1 fails the range check in selectItem, so no detail row is shown.
		selectItem(-1);

		currentView = currentItem.createView(0);

		refreshRowViews();

	}


	void refreshRowViews() {
		// The rows are chosen on the UI thread when the refresh runs, not when it is posted: a
		// rebuild posted before from another thread sets itemViews in between.
		TalnolorActivity.activity.runOnUiThread(new Runnable() { public void run() {
		LinearLayout[] views = itemViews != null && itemViews.length > 0 ? itemViews
				: currentView != null ? new LinearLayout[] { currentView }
						: null;
		if (views != null) {
			new RowListRefresher(ContentScreen.this, views).run();
			
		}
		}});
	}

	@Override
	public void invalidateOnUiThread() {

		super.invalidateOnUiThread();

	}

	/**
	 * Select an item in the list at specified index
	 */
	protected void selectItem(int i) {

		// The index is stored even when it is out of range; getSelectedItem then returns null.
		selectedIndex = i;

		// Only a row that has a detail item replaces primaryItems through showItem.
		if (items2 != null && i >= 0 && i < items2.length
				&& items2[i].getDetailItem() != null) {
			showItem(items2[i].getDetailItem());
		}

	}

	protected int getSelectedIndex() {

		return this.selectedIndex;

	}

	protected void selectItemFor(ItemRow item) {

		// Compares by identity and selects the first match; if nothing matches, the selection is
		// left unchanged.
		for (int i = 0; items2 != null && i < items2.length; i++) {
			if (item == items2[i]) {
				selectItem(i);
				break;
			}
		}

	}

	/**
	 * Get the current selected list item, or null if none is selected
	 */
	protected ItemRow getSelectedItem() {

		return items2 != null && this.selectedIndex >= 0
				&& items2.length > this.selectedIndex ? items2[this.selectedIndex]
				: null;

	}

	/**
	 * Get the item at index i, or null if outside range
	 */
	protected ItemRow getItem(int i) {

		// Example: with three rows, i = 3 or i = -1 gives null.
		return i >= 0 && i < items2.length ? items2[i] : null;

	}

	protected ItemRow[] getItems() {

		return items2;

	}

	protected int getItemCount() {

		// Returns -1, not 0, for both a null list and a zero-length one.
		return items2 != null && items2.length > 0 ? items2.length : -1;

	}

	@Override
	public View getView() {

		return rootLayout;

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (hasFocus) {
			// The focused view's id is taken as its row index in items2.
			selectItem(view.getId());
			if (getSelectedItem() != null)
				getSelectedItem().setFocused(hasFocus);

			SelectionListener sl = getListener();
			if (sl != null) {
				sl.onSelected(focusCommand, this);
			}
		} else {

			if (getSelectedItem() != null)
				getSelectedItem().setFocused(hasFocus);

		}

	}

	@Override
	public void onClick(View view) {

		selectItem(view.getId());

		// The row is opened before the listener hears of it.
		getSelectedItem().open(false);
		SelectionListener sl = getListener();
		if (sl != null) {
			// Clears the pressed state before notifying the listener.
			view.setPressed(false);

			Choice cmd = getSelectedItem().getCommand(true);

			// Uses the row's own command if it has one, otherwise okCommand.
			sl.onSelected(cmd == null ? okCommand : cmd, this);

		}

	}

	@Override
	public boolean onLongClick(View view) {

		boolean result = false;

		selectItem(view.getId());

		// The labels are shown in the same order as this Vector, so DialogChoiceListener can map a
		// tapped position back to its Choice; the long click is consumed only when the dialog is
		// shown.
		Vector items = getSpecialItems();

		if (items.size() >= 1) {

			String[] itemTexts = new String[items.size()];

			for (int i = 0; i < items.size(); i++) {
				itemTexts[i] = ((Choice) items.elementAt(i)).getLabel();

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					TalnolorActivity.activity);
			builder.setCancelable(true).setItems(itemTexts,
					new DialogChoiceListener(this, items));

			builder.create().show();

			result = true;

		}

		return result;

	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		// Key events are never consumed here and go on to the default handling.
		return false;

	}

	@Override
	protected void onResume() {

		super.onResume();

		restartTimer();

	}

	@Override
	protected void onPause() {

		super.onPause();

		refreshTimer.cancel();

		// The size is taken after super.onPause.
		lastLayoutWidth = rootLayout.getWidth();
		lastLayoutHeight = rootLayout.getHeight();

	}

	private void restartTimer() {

		// Cancels the old timer and builds a new one; polling starts at once (delay 0) and repeats
		// every 800 ms, and each run goes through ThreadedTimerTask.
		refreshTimer.cancel();
		refreshTimer = new Timer();
		if (tasks.size() > 0) {
			refreshTimer.schedule(new ThreadedTimerTask(
					new ScrollVisibilityListener(this)), 0, 800);
		}

	}

	@Override
	public void setConfiguration(Configuration config) {

		// Each row in tasks rebuilds its layout before the superclass receives the new
		// configuration.
		for (int i = 0; i < tasks.size(); i++) {
			((ItemRow) tasks.elementAt(i)).rebuildLayout();
		}

		super.setConfiguration(config);

	}

	public boolean hasBackAction() {
		return false;
	}

	public void setSelectable(boolean value) {
	}

	@Override
	public View getFocusTarget() {

		return contentView3;

	}

	/**
	 * Add a command and remember it as added by this screen.
	 * 
	 * @param command
	 */
	@Override
	public synchronized void addItem(Choice command) {

		super.addItem(command);

		// super.addItem runs on every call, but each command is recorded only once.
		if (!addedCommands.contains(command))
			addedCommands.add(command);

	}

	/**
	 * Replace all added Menu items with the values of <tt>newCommands</tt>.
	 * 
	 * @param newCommands
	 * @return the previously added commands
	 */
	public synchronized Vector replaceCommands(Vector newCommands) {

		// The previous commands are copied before clearItems empties the record; each new command
		// then goes through addItem, so it is recorded as added.
		Vector commands = new Vector();

		Enumeration commandEnum = addedCommands.elements();

		while (commandEnum.hasMoreElements()) {
			commands.addElement(commandEnum.nextElement());
		}

		clearItems();

		commandEnum = newCommands.elements();
		while (commandEnum.hasMoreElements()) {
			addItem((Choice) commandEnum.nextElement());
		}

		return commands;

	}

	@Override
	public synchronized void clearItems() {
		// Calls super.removeItem directly, because this class's override would remove from
		// addedCommands while this loop is still enumerating it.
		Enumeration commands = addedCommands.elements();

		while (commands.hasMoreElements()) {
			super.removeItem((Choice) commands.nextElement());
		}

		addedCommands.clear();
	}

	/**
	 * Clear a specific added item
	 * 
	 * @param command
	 */
	@Override
	public synchronized void removeItem(Choice command) {

		// The record is updated only if the command is in it; the superclass removal happens in
		// every case.
		if (addedCommands.contains(command)) {
			addedCommands.removeElement(command);
		}

		super.removeItem(command);

	}

	public boolean isBusy() {

		return this.busy;
	}

	public void setBusy(boolean value) {
		this.busy = value;
		// The busy state is also passed to the first primary row.
		setFirstItemFlag(value);
	}
	
	public void setFirstItemFlag(boolean flag) {
		
		// Does nothing when primaryItems is null or empty.
		if (primaryItems != null && primaryItems.length > 0) primaryItems[0].setBusy(flag); 
		
	}

	protected void onPrepare() {

	}

	protected void scrollToTop() {

		scrollView.scrollTo(0, 0);

	}

	public MainMenu getController() {

		return this.controller;

	}

}
