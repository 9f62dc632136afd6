/*
 * Drives a trip-request form with start, target, an optional via, date and time with a
 * departure/arrival switch, a product filter, a bicycle option, a "sot" option and an optional
 * train the user is on. The constructor restores the last start, target, time and train end from
 * the "ConnectionRequest" record store and lays out the rows. After each change, restartTimer
 * recomputes row visibility, menu choices and the mode. onSelected routes each choice or row tap,
 * and buildConnection turns the form into a TripRequest that is passed to Talnolor.openTrip. Train
 * data set by setTrain or loadTrain overrides the start and time in buildConnection, and
 * resetTrain clears it. onResume and onSelect2 schedule a ThreadedTimerTask at the next full
 * minute, and onPause cancels it and saves the form.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.Constants;
import de.talnolor.ui.DateTimePanel;
import de.talnolor.ui.ExpandableArea;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LocationFinderView;
import de.talnolor.ui.LocationInputDialog;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.TextInputField;
import de.talnolor.ui.ThreadedTimerTask;
import de.talnolor.ui.WebBugTracker;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

public class ConnectionRequestScreen extends InputPage implements
		SelectionListener, RequestListener,
		LocationPickListener, RefreshListener, de.talnolor.main.SelectionListener {

	/**
	 * restartTimer sets mode and the search row reads it: only MODE_INCOMPLETE shows the
	 * "incomplete" message, while both other modes start the request.
	 */
	private static int MODE_SEARCH = 1;
	private static int MODE_BROWSE = 2;
	private static int MODE_INCOMPLETE = 3;
	private int mode;

	private final int STEP_START = 0, STEP_TARGET = 1, STEP_VIA = 2;
	private TextInputField startItem, targetItem, viaItem;
	private DateTimePanel dateTimeItem;
	/**
	 * onSelected identifies rows by reference, so these instances must stay the ones shown on the
	 * page; replacing a field without re-showing it would stop its taps from being routed.
	 */
	private ItemRow searchItem = new ItemRow(Localizer.getText("CR_SEARCH")),
			nowItem = new ItemRow(new MultiImage("buttons", "JETZT"),
					Localizer.getText("TIM_NOW")), deleteViaItem = new ItemRow(
					new MultiImage("buttons", "DELETE"),
					Localizer.getText("VIA_DELETE")),
			productItem = new ItemRow(Localizer.getText("CR_PROD")),
			productResetItem = new ItemRow(new MultiImage("buttons", "DELETE"),
					Localizer.getText("CR_PRODRESET")),
			startLabelItem, requestTitleItem = new ItemRow(new MultiImage(
					"buttons", "OTHERS"), Localizer.getText("REQ_TITLE")),
			favoritesItem = new ItemRow(new MultiImage("menu", "FAV"),
					Localizer.getText("FAVORITEN")), homeItem = new ItemRow(
					new MultiImage("buttons", "OTHERS"),
					Localizer.getText("REQ_HOME")),
			backToConnItem = new ItemRow(new MultiImage("buttons", "OTHERS"),
					Localizer.getText("CMD_CR_BACKCON")),
			departureArrivalItem = new ItemRow(new MultiImage[] { new MultiImage(
					"buttons", "UNKNOWN") }, new String[] {
					Localizer.getText("DEPARTURE"), " | ",
					Localizer.getText("ARRIVAL") },
					new String[] { "BR", "  ", "BL" }), localItem = new ItemRow(
					new MultiImage("menu", "REQ_LOCAL"),
					Localizer.getText("REQ_LOCAL"));
	/**
	 * The code reads a checkbox row's value as a String array and treats element 1 equal to "1" as
	 * checked; setChecked changes that state.
	 */
	private CheckBoxRow bicycleRow = new CheckBoxRow(
			Localizer.getText("FAHRRAD"), "bicycle", "0"), sotRow = new CheckBoxRow(
			Localizer.getText("SOTREQUEST"), "sot", "0");
	private ItemRow anabItem = new ItemRow(new MultiImage("menu", "ANAB"),
			Localizer.getText("ANAB_TITLE")), newsItem = new ItemRow(
			new MultiImage("menu", "NEWS"), Localizer.getText("NEWS_FEED_HM"));
	/**
	 * One style per text part of departureArrivalItem (label, separator, label); restartTimer
	 * applies one array or the other depending on dateTimeItem.isDeparture().
	 */
	private int[] departureStyle = new int[] { Constants.STYLE_DEFAULT,
			Constants.STYLE_DEFAULT, Constants.STYLE_HIGHLIGHT }, arrivalStyle = new int[] {
			Constants.STYLE_HIGHLIGHT, Constants.STYLE_DEFAULT,
			Constants.STYLE_DEFAULT };
	/**
	 * The remembered request time. It is restored from the "time" key and replaced by
	 * setDepartureTime. It refills the date field when sot is unchecked, and onPause saves it
	 * while sot is checked, because the field then shows the current time.
	 */
	private TalnolorDateTime departureTime = null;

	/**
	 * onSelected compares most of these choices by reference; lastTrainChoice is rebuilt in
	 * restartTimer, so only the instance currently added can match.
	 */
	private Choice stationEditChoice = new Choice(Localizer.getText("SE_TITLE"),
			Choice.STYLE_DEFAULT, 4), backChoice = new Choice(
			Localizer.getText("CMD_CR_BACKCON"), Choice.STYLE_DEFAULT, 5), updateChoice = new Choice(
			Localizer.getText("CMD_CR_UPDATE"), Choice.STYLE_DEFAULT, 6), lastTrainChoice = new Choice(
			Localizer.getText("LAST_TRAIN"), Choice.STYLE_DEFAULT, 12), productChoice = new Choice(
			Localizer.getText("CR_PROD"), Choice.STYLE_DEFAULT, 8), resetProductsChoice = new Choice(
			Localizer.getText("AN_AB_RESET_PRODUCTS"), Choice.STYLE_DEFAULT, 9), addViaChoice = new Choice(
			Localizer.getText("VIA_ADD"), Choice.STYLE_DEFAULT, 10),
			deleteViaChoice = new Choice(Localizer.getText("VIA_DELETE"),
					Choice.STYLE_DEFAULT, 11), emptyChoice = new Choice("",
					Choice.STYLE_DEFAULT, 11), nearStartChoice = new Choice(
			Localizer.getText("NEAR_START"), Choice.STYLE_DEFAULT, 12), nearTargetChoice = new Choice(
			Localizer.getText("NEAR_TARGET"), Choice.STYLE_DEFAULT, 13),
			homeChoice = new Choice(Localizer.getText("REQ_HOME"),
					Choice.STYLE_DEFAULT, 3), offlineChoice = new Choice(
					Localizer.getText("CR_SEARCH_OFFLINE"),
					Choice.STYLE_DEFAULT, 3), startStationsChoice = new Choice(
					Localizer.getText("CMD_START_STATIONS"),
					Choice.STYLE_DEFAULT, 40);
	/**
	 * verbText is the selection returned by verbSelector.restartTimer and is fed back through
	 * applySelection, verbSuffix is the product string placed into requests, verbFull is the
	 * display text, and verbOriginal is the display text of the default selection, so any
	 * difference shows the reset row.
	 */
	private String verbText = "", verbSuffix = "", verbFull = "",
			verbOriginal = "";
	private ExpandableArea optionsGroup;
	private ItemRow titleItem;
	private ProductFilterScreen verbSelector;
	/**
	 * Recreated in onResume and onSelect2 and cancelled in onPause and onSelect2 before it is
	 * replaced, so at most one pending task is owned here.
	 */
	private Timer refreshTimer7;
	/**
	 * trainStart goes with trainLocation while trainTrn is set; trainPrearrival goes with
	 * arrivalStations; trainEnd decides whether the last-train choice is offered.
	 */
	private TalnolorDateTime trainStart, trainPrearrival, trainEnd;
	private String trainName, trainNameLabel;
	private Location2 trainLocation;
	/**
	 * -1 means no single train is set; buildConnection checks trainTrn before arrivalStations.
	 */
	int trainTrn = -1, trainCycle = -1, trainUic = -1;
	/**
	 * When non-null and no train number is set, requests start at element 0 at time
	 * trainPrearrival.
	 */
	private Location2[] arrivalStations = null;
	private LocationTracker gpsTimeout;

	public ConnectionRequestScreen() {
		// Pairs each menu choice with its options image before the choice is added to the page.
		AppHelper.dispatchCommand(homeChoice, new MultiImage("options", "HOME"));
		AppHelper.dispatchCommand(backChoice, new MultiImage("options",
				"RETURN"));
		AppHelper.dispatchCommand(updateChoice, new MultiImage("options",
				"REFRESH"));
		AppHelper.dispatchCommand(offlineChoice, new MultiImage("options",
				"OFFLINE"));
		departureTime = new TalnolorDateTime();

		addItem(okCommand);
		addItem(backCommand);
		// A missing GIS_AVAIL key counts as available, so only an explicit "0" hides the home
		// choice.
		if (!Talnolor.config.containsKey("GIS_AVAIL")
				|| !Talnolor.config.get("GIS_AVAIL").equals("0")) {
			addItem(homeChoice);
		}
		addItem(backChoice);
		setListener(this);
		gpsTimeout = LocationTracker.getInstance();

		// The selector is cleared and then set to the configured VERB_DEF default; verbOriginal is
		// captured from this state and later serves as the baseline for the reset row.
		verbSelector = new ProductFilterScreen(this, 1, false);
		verbSelector.applySelection("");
		if (Talnolor.config.containsKey("VERB_DEF")) {
			verbSelector.restoreSelection(0, (String) Talnolor.config
					.get("VERB_DEF"));
		}
		verbText = verbSelector.restartTimer();
		verbOriginal = verbFull = verbSelector.toString();
		verbSuffix = verbSelector.getRequestProducts();

		// Restores the last start and target by station key; a restored location of type 98 also
		// starts location tracking with the same two durations used elsewhere in this class.
		RecordStoreCache store = RecordStoreCache
				.open("ConnectionRequest");
		startItem = new TextInputField(Localizer.getText("CR_START"),
				"abItem", "", 3, 0, this);
		startItem.setInputId("3");
		// The start may be the trip one is on: its finder offers the current trip.
		startItem.setTripSelectable(true);
		startItem.setStyle("TA_DEP");
		if (Talnolor.config.containsKey("GIS_AVAIL")
				&& Talnolor.config.get("GIS_AVAIL").equals("0")) {
			startItem.setProducts(new int[] { 1 });
		}
		startItem.setVisible(true);
		startLabelItem = new ItemRow(null, new String[] {
				Localizer.getText("CR_START"),
				Localizer.getText("CR_START") }, null);
		startLabelItem.setStyle("TA_DEP");
		startLabelItem.setIcon(new MultiImage("buttons", "DELETE"));
		startLabelItem.setVisible(false);
		startLabelItem.addChoice(emptyChoice);

		targetItem = new TextInputField(Localizer.getText("CR_ZIEL"),
				"anItem", "", 3, 0, this);
		targetItem.setInputId("4");
		targetItem.setStyle("TA_ARR");
		if (Talnolor.config.containsKey("GIS_AVAIL")
				&& Talnolor.config.get("GIS_AVAIL").equals("0")) {
			targetItem.setProducts(new int[] { 1 });
		}
		viaItem = new TextInputField(Localizer.getText("CR_VIA"), "viaItem",
				"", 3, 0, this);
		viaItem.setInputId("8");
		viaItem.setProducts(new int[] { 1 });

		String betrLiniStr;
		if ((betrLiniStr = store.getString("beginn")) != null
				&& StationStore.findStation(betrLiniStr) != null) {
			if (StationStore.findStation(betrLiniStr).getType() == 98) {
				gpsTimeout.startTracking(90000L, 60000L);
			}
			startItem.setValue(StationStore.findStation(betrLiniStr));
		}
		if ((betrLiniStr = store.getString("ende")) != null
				&& StationStore.findStation(betrLiniStr) != null) {
			if (StationStore.findStation(betrLiniStr).getType() == 98) {
				gpsTimeout.startTracking(90000L, 60000L);
			}
			targetItem.setValue(StationStore.findStation(betrLiniStr));
		}
		// If a saved value no longer resolves to a station, its store entry is removed and the
		// field text is emptied, so it is not restored again.
		if (startItem.getValue() != null
				&& StationStore.findStation((String) startItem.getValue()) == null) {
			store.remove("beginn");
			startItem.setText("");
		}
		if (targetItem.getValue() != null
				&& StationStore.findStation((String) targetItem.getValue()) == null) {
			store.remove("ende");
			targetItem.setText("");
		}

		// Every label column is prefixed with the longest of the three labels, so the start,
		// target and via columns line up whatever the language.
		String l = StringUtils.longestString(new String[] {
				Localizer.getText("CR_START"),
				Localizer.getText("CR_ZIEL"),
				Localizer.getText("CR_VIA") });
		startItem
				.setAlignments(new String[] { "BL" + l + "  ", "  " });
		startLabelItem.setAlignments(new String[] { "BL" + l + "  ", "  " });
		targetItem
				.setAlignments(new String[] { "BL" + l + "  ", "  " });
		viaItem.setAlignments(new String[] { "BL" + l + "  ", "  " });

		Vector<Object> v = new Vector<Object>();
		v.addElement(startItem);
		v.addElement(startLabelItem);
		v.addElement(targetItem);

		// The saved time is parsed with Long.parseLong, so a non-numeric stored value throws.
		// trainEnd falls back to millis 0 and is therefore never null when restartTimer reads it.
		long tim;
		if ((betrLiniStr = store.getString("time")) != null) {
			tim = Long.parseLong(betrLiniStr);
			departureTime = new TalnolorDateTime();
			departureTime.setMillis(tim);
		}
		if ((betrLiniStr = store.getString("trainend")) != null) {
			tim = Long.parseLong(betrLiniStr);
			trainEnd=new TalnolorDateTime();
			trainEnd.setMillis(tim);
		} else {
			trainEnd=new TalnolorDateTime();
			trainEnd.setMillis(0);
		}
		// Kept apart from trainName: it survives resetTrain and labels the last-train choice.
		trainNameLabel = store.getString("trainname");

		dateTimeItem = new DateTimePanel(Localizer.getText("CAL_TIMEDATE"),
				"inputDate", "", true, "", "", this);
		dateTimeItem.setValue(departureTime);

		dateTimeItem.setAlignments(new String[] { "BL" + l + " ", "  " });
		dateTimeItem.setStyle("TA_DATE_TIME");
		v.addElement(dateTimeItem);
		departureArrivalItem.setStyle("TA_DATE_TIME_ANAB");
		searchItem.setStyle("TA_SHOW");
		v.addElement(searchItem);
		sotRow.setStyle("TA_LIST_INFO");
		sotRow.setVisible(false);
		v.addElement(sotRow);
		ItemRow sep = new ItemRow("");
		sep.setTag("no select");
		sep.setStyle("TA_SEPARATOR");
		v.addElement(sep);
		// The via, product, reset and bicycle rows are handed to optionsGroup and are also listed
		// in the page after it.
		Vector<Object> sec = new Vector<Object>();
		sec.addElement(viaItem);
		sec.addElement(deleteViaItem);
		sec.addElement(productItem);
		sec.addElement(productResetItem);
		if (Talnolor.hasBicycleKey()) {
			sec.addElement(bicycleRow);
		}
		// Hidden until restartTimer finds a product selection that differs from the default.
		productResetItem.setVisible(Constants.FLAG_HIDDEN);
		optionsGroup = new ExpandableArea(false, sec);
		v.addElement(optionsGroup);

		v.addElement(viaItem);
		v.addElement(deleteViaItem);
		productItem.setDisplayText(verbFull);
		v.addElement(productItem);
		v.addElement(productResetItem);
		if (Talnolor.hasBicycleKey()) {
			v.addElement(bicycleRow);
		}
		// Favorites, local and ANAB rows appear as buttons only when there is no menu bar to reach
		// them.
		if (!AppHelper.isMenuBarEnabled()) {
			favoritesItem.setStyle("TA_BUTTON_TYPE2");
			favoritesItem.setFlag(1);
			v.addElement(favoritesItem);

			localItem.setStyle("TA_BUTTON_TYPE2");
			localItem.setFlag(1);
			v.addElement(localItem);

			anabItem.setStyle("TA_BUTTON_TYPE2");
			anabItem.setFlag(1);
			v.addElement(anabItem);
		}
		// The news row (handled in onSelected) was never listed; no tab leads to the channel list,
		// so it is shown whenever a channel-list URL is configured, as the main menu's entry is.
		if (Talnolor.config.containsKey("RSS_CHANNEL_LIST_URL")) {
			newsItem.setStyle("TA_BUTTON_TYPE2");
			v.addElement(newsItem);
		}

		// showItems takes an ItemRow array, so every element added to v must be an ItemRow;
		// otherwise copyInto throws ArrayStoreException.
		ItemRow[] items = new ItemRow[v.size()];
		v.copyInto(items);
		showItems(items);

		selectItemFor(startItem);
		searchItem.setStyle("TA_SHOW");

		titleItem = new ItemRow(new MultiImage(Talnolor.logoImage),
				Localizer.getText("CR_TITEL"));
		showItem(titleItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (refreshTimer7 != null) {
			refreshTimer7.cancel();
		}
		RecordStoreCache store = RecordStoreCache.open("ConnectionRequest");
		if (StationStore.findStation((String) this.startItem.getValue()) != null) {
			store.put("beginn", (String) startItem.getValue());
		}
		if (StationStore.findStation((String) this.targetItem.getValue()) != null) {
			store.put("ende", (String) targetItem.getValue());
		}
		// With sot checked the date field is held at the current time, so the remembered
		// departureTime is saved instead.
		if (((String[]) sotRow.getValue())[1].equals("1")) {
			store.put("time", String.valueOf(departureTime.getMillis()));
		} else {
			store.put("time", String.valueOf(((TalnolorDateTime) this.dateTimeItem
					.getValue()).getMillis()));
		}
		// While a progress dialog is showing, location tracking keeps running.
		if (AppHelper.progressDialog == null || !AppHelper.progressDialog.isShowing()) {
			gpsTimeout.stop();
		}
	}

	/**
	 * Rebuilds the page after any change: start row versus train label, the back and last-train
	 * choices, via and product rows, the mode with its search and update choices, the sot time
	 * limits and the departure/arrival colours. It ends by invalidating the view.
	 */
	public void restartTimer() {
		searchItem.setSideRows(null, null, false, this);
		// lastTrainChoice is removed first and re-added only when it applies, so repeated calls
		// never add it twice.
		removeItem(lastTrainChoice);
		// When a train is set, its name replaces the start input, and the start/target swap choice
		// is withdrawn.
		if (trainName != null) {
			startItem.setVisible(false);
			startLabelItem.setVisible(true);
			startLabelItem.setValues(new String[] {
					Localizer.getText("CR_START"), trainName });
			removeItem(backChoice);
		} else {
			startItem.setVisible(true);
			startLabelItem.setVisible(false);
			addItem(backChoice);
			// Offered only while the current getMinutes value is below trainEnd's plus 120 and a
			// train name from an earlier train is known.
			if (new TalnolorDateTime().getMinutes() < (trainEnd.getMinutes() + 120)) {
				if (trainNameLabel != null) {
					lastTrainChoice = new Choice(Localizer
							.getText("LAST_TRAIN")
							+ " " + trainNameLabel, Choice.STYLE_DEFAULT, 12);
					AppHelper.dispatchCommand(lastTrainChoice, new MultiImage(
							"options", "LASTTRAIN"));
					addItem(lastTrainChoice);
				}
			}
		}

		// Row details inside the options group are updated only while it is expanded.
		if (optionsGroup.isExpanded()) {
			// The delete row shows when the via has typed text or a non-empty value, and hides
			// only when both are empty.
			if ((viaItem.getText() != null && viaItem.getText().length() > 0)
					|| !"".equals(viaItem.getValue())) {
				deleteViaItem.setVisible(true);
			} else if ("".equals(viaItem.getValue())
					&& (viaItem.getText() == null || viaItem.getText().length() == 0)) {
				deleteViaItem.setVisible(false);
			}
			productResetItem.setVisible(!verbOriginal.equals(verbFull));
			if (!Talnolor.hasBicycleKey()) {
				productItem
						.setStyle(!productResetItem.isVisible() ? "TA_EXPANDABLE_LAST"
								: "TA_EXPANDABLE_MEMBER");
			}
			onPrepare();
			searchItem.setStyle("TA_SHOW");
		}
		productItem.setIcon(new MultiImage("buttons", "LISTE"));
		productItem.setDisplayText(verbFull);

		// Incomplete when start or target is empty, except that a set train together with a target
		// is enough. Example: trainName set, start empty, target set gives a false second half, so
		// the mode is not incomplete.
		TripRequest con;
		if (((targetItem.getValue() == null || ((String) targetItem.getValue())
				.length() == 0) || (startItem.getValue() == null || ((String) startItem
				.getValue()).length() == 0))
				&& (trainName == null || (targetItem.getValue() == null || ((String) targetItem.getValue())
						.length() == 0))) {
			mode = MODE_INCOMPLETE;
			removeItem(offlineChoice);
			removeItem(updateChoice);
		} else if ((con = buildConnection()) == null
				|| (con.isSotRequest() && con.getTrainLocations() == null)
				|| !(RelationList.isValidFor(con, null) || OfflinePlanManager
						.isOfflineRequestPossible(con))) {
			mode = MODE_BROWSE;
			searchItem.setStyle("TA_SHOW");
			removeItem(offlineChoice);
			removeItem(updateChoice);
		} else {
			mode = MODE_SEARCH;
			ItemRow card = new ItemRow("");
			card.setIcon(new MultiImage("buttons", "CARD"));
			card.setStyle("TA_SHOW_RIGHT");
			searchItem.setSideRows(new ItemRow[] { card },
					new Choice[] { offlineChoice }, false, this);
			searchItem.setStyle("TA_SHOW_LEFT");
			if (SettingsScreen.isRealtimeEnabled())
				addItem(offlineChoice);
			if (OfflinePlanManager.isOfflineRequestPossible(con)) {
				removeItem(updateChoice);
			} else {
				addItem(updateChoice);
			}
		}

		// In sot mode the time is replaced by now when it lies in the past or more than 720
		// getMinutes units ahead; for example, a request 721 units ahead is reset.
		if (((String[]) sotRow.getValue())[1].equals("1")) {
			dateTimeItem.setArrowsVisible(false);
			TalnolorDateTime requestTime = (TalnolorDateTime) dateTimeItem.getValue();
			TalnolorDateTime now = new TalnolorDateTime();
			if ((requestTime.getMinutes() < now.getMinutes()) || (requestTime.getMinutes() > now
							.getMinutes() + 720)) {
				dateTimeItem.setValue(now);
			}
		} else {
			dateTimeItem.setArrowsVisible(true);
		}
		if (dateTimeItem.isDeparture()) {
			departureArrivalItem.setTextColors(departureStyle);
			departureArrivalItem.setBackColors(departureStyle);
		} else {
			departureArrivalItem.setTextColors(arrivalStyle);
			departureArrivalItem.setBackColors(arrivalStyle);
		}
		invalidateOnUiThread();
	}

	@Override
	public void onSelected(Choice choice, BasePanel focused) {
		ItemRow selItem = getSelectedItem();
		if (choice == backCommand) {
			AppHelper.pushPageDefault(null, this, 9);
		} else if (choice == cmdInputAlt) {
			restartTimer();
		} else if (choice == quitCommand) { // quit
			AppHelper.showScreen(new AlertDialogView(this, Localizer
					.getText("ASK_QUIT"), 2,
					Localizer.getText("CMD_YES"), Localizer.getText("CMD_NO")));
		} else if (choice == cmdInputDone
				|| (choice == okCommand && selItem == optionsGroup)) {
			// Finishing input in a field other than the date resets the date to now.
			if (choice == cmdInputDone
					&& selItem != dateTimeItem) {
				dateTimeItem.setValue(new TalnolorDateTime());
			}
			restartTimer();
		} else if (choice == stationEditChoice) { // edit station name
			LocationFinderView selTrain;

			// The typed start text is passed to the dialog only when it equals the stored value,
			// that is when it resolved to a station; otherwise the dialog opens empty.
			if (selItem == startItem || selItem == searchItem) {
				selTrain = new LocationFinderView(Localizer
						.getText("SL_CHOOSE_STARTSTATION"), this, this,
						3, StationStore.findStation((String) startItem
								.getValue()));
				String startName;
				if (startItem.getText().equals((String) startItem.getValue())) {
					startName = startItem.getText();
				} else {
					startName = "";
				}
				LocationInputDialog ourInput = new LocationInputDialog(Localizer
						.getText("SE_TITLE_S"), startName, selTrain,
						1, this);
				AppHelper.pushPageDefault(ourInput, this, 7);
			} else if (selItem == targetItem) {
				selTrain = new LocationFinderView(Localizer
						.getText("SL_CHOOSE_TARGSTATION"), this, this,
						4, StationStore
								.findStation((String) targetItem.getValue()));
				LocationInputDialog ourInput = new LocationInputDialog(Localizer
						.getText("SE_TITLE_T"), (String) targetItem.getValue(),
						selTrain, 1, this);
				AppHelper.pushPageDefault(ourInput, this, 7);
			}
		} else if (choice == backChoice
				|| (choice == okCommand && selItem == backToConnItem)) { // back to connection
			String inp = (String) this.startItem.getValue();
			if (StationStore.findStation((String) this.targetItem.getValue()) != null) {
				startItem.setValue(StationStore
						.findStation((String) this.targetItem.getValue()));
			} else if (((String) this.targetItem.getValue()).equals("<<< "
					+ Localizer.getText("LOC_CURRENT") + " >>>")) {
				Location2 loc = new Location2();
				loc.setType(98);
				startItem.setValue(loc);
			} else {
				startItem.clearValue();
				startItem.setText((String) this.targetItem.getValue());
			}
			if (StationStore.findStation((String) inp) != null) {
				targetItem.setValue(StationStore.findStation((String) inp));
			} else if (((String) inp).equals("<<< "
					+ Localizer.getText("LOC_CURRENT") + " >>>")) {
				Location2 loc = new Location2();
				loc.setType(98);
				targetItem.setValue(loc);
			} else {
				targetItem.clearValue();
				targetItem.setText((String) inp);
			}
			restartTimer();
		} else if (choice == okCommand && selItem == sotRow) {
			if (((String[]) sotRow.getValue())[1].equals("1")) {
				dateTimeItem.setValue(new TalnolorDateTime());
				dateTimeItem.setArrowsVisible(false);
			} else {
				dateTimeItem.setValue(departureTime);
				dateTimeItem.setArrowsVisible(true);
				resetTrain();
			}
			restartTimer();
		} else if (choice == emptyChoice) {
			resetTrain();
			restartTimer();
		} else if (choice == lastTrainChoice) {
			loadTrain();
			restartTimer();
		} else if (choice == okCommand && selItem == bicycleRow) {
			restartTimer();
		} else if (choice == okCommand
				&& selItem == searchItem) {
			// Besides showing the message, this is the only mode check made before a request is
			// built.
			if (mode == MODE_INCOMPLETE) {
				AppHelper.showScreen(new MessageDialog(Localizer
						.getText("CR_TITEL"), Localizer.getText("CR_UNVOLLST"),
						this, 0));
			} else {
				WebBugTracker.sendWebBug(1);
				TripRequest con = buildConnection();
				// Normal requests remember their time through setDepartureTime, which also stores
				// it and calls restartTimer; sot requests only send web bug 3.
				if (!con.isSotRequest()) {
					setDepartureTime(con.getRequestTime());
				} else {
					WebBugTracker.sendWebBug(3);
				}
				Talnolor.openTrip(con, this);
			}
		} else if (choice == offlineChoice) {
			TripRequest con = buildConnection();
			setDepartureTime(con.getRequestTime());
			// Same as a normal search but with flag M set on the request.
			con.setFlagM(true);
			Talnolor.openTrip(con, this);
		} else if (choice == homeChoice
				|| (choice == okCommand && selItem == homeItem)) { // route from current position to home
			useHomeAsStart();
		} else if (choice == okCommand && selItem == newsItem) { // go to news
			AppHelper.pushPageDefault(new RssChannelListScreen(this), this, 7);
		} else if (choice == okCommand
				&& selItem == nowItem) { // go to now
			setDepartureTime(new TalnolorDateTime());
		} else if (choice == okCommand
				&& selItem == requestTitleItem) { // last connection
			AppHelper.pushPageWithKey(Talnolor.getConnectionScreen(), null,
					Talnolor.getConnectionName(), 12);
		} else if (choice == okCommand
				&& selItem == favoritesItem) { // open favorites
			AppHelper.pushPageWithKey(new FavoritesMenu(1, 2, null), null,
					"favorites", 12);
		} else if (choice == okCommand && selItem == localItem) { // local request
			Location2 loc = new Location2();
			loc.setType(98);
			// Only the "location" message is posted here; the request itself is not built on this
			// screen.
			AppHelper.postMessage("location");
		} else if (choice == updateChoice) { // update connection
			// Matching stored relations for this start and target from now on are deleted first,
			// so the request with server type 1 is not answered from them.
			RelationList.deleteMatchingRelations(StationStore
					.findStation((String) this.startItem.getValue()),
					StationStore.findStation((String) this.targetItem
							.getValue()), new TalnolorDateTime());
			TripRequest con = buildConnection();
			con.setServerType(1);
			WebBugTracker.sendWebBug(1);
			Talnolor.openTrip(con, this);
		} else if ((choice == okCommand && selItem == productItem)
				|| choice == productChoice) { // select products
			// The selector is reloaded with the last accepted selection before it opens;
			// onRefresh's index 1 branch reads its state back on confirm or re-applies verbText on
			// cancel.
			verbSelector.applySelection(verbText);
			AppHelper.pushPageDefault(verbSelector, this, 7);
		} else if (choice == nearStartChoice) {
			// Points of interest near the start need a start that resolves to a station; otherwise
			// the incomplete message is shown.
			Location2 rel = StationStore.findStation((String) this.startItem
					.getValue());
			if (rel != null) {
				LocationFinderView selTrain = new LocationFinderView(this,
						this, 3, rel);
				AppHelper.pushPageDefault(
						new PoiMenu(this, selTrain, 1, rel), this, 7);
			} else {
				AppHelper.showScreen(new MessageDialog(Localizer
						.getText("CR_TITEL"), Localizer.getText("CR_UNVOLLST"),
						this, 0));
			}
		} else if (choice == nearTargetChoice) {
			// Same as for the start, using the target station.
			Location2 rel = StationStore.findStation((String) this.targetItem
					.getValue());
			if (rel != null) {
				LocationFinderView selTrain = new LocationFinderView(this,
						this, 4, rel);
				AppHelper.pushPageDefault(
						new PoiMenu(this, selTrain, 1, rel), this, 7);
			} else {
				AppHelper.showScreen(new MessageDialog(Localizer
						.getText("CR_TITEL"), Localizer.getText("CR_UNVOLLST"),
						this, 0));
			}
		} else if (choice.equals(addViaChoice)) { // add via station
			viaItem.setVisible(true);
			// Opens a finder with key 8, so onLocationSelected stores the result as the via,
			// expands the options and returns here.
			LocationFinderView selTrain = new LocationFinderView(this, this,
					8, StationStore.findStation((String) startItem
							.getValue()), new int[] { 1 });
			AppHelper.pushPageDefault(selTrain, this, 7);
		} else if (choice.equals(deleteViaChoice)
				|| (choice == okCommand && selItem == deleteViaItem)) { // delete via station
			this.viaItem.setValue(null);
			restartTimer();
		} else if (choice.equals(resetProductsChoice)
				|| (choice == okCommand && selItem == productResetItem)) { // reset products
			// Repeats the constructor's default-product setup and recomputes all three verb
			// strings, so the reset row hides again.
			verbSelector.applySelection("");
			if (Talnolor.config.containsKey("VERB_DEF")) {
				verbSelector.restoreSelection(0, (String) Talnolor.config
						.get("VERB_DEF"));
			}
			verbText = verbSelector.restartTimer();
			verbSuffix = verbSelector.getRequestProducts();
			verbFull = verbSelector.toString();
			restartTimer();
		} else if (choice == okCommand
				&& selItem == departureArrivalItem) {
			// Flips between departure and arrival; restartTimer then swaps the highlight colours.
			dateTimeItem.setDeparture(!dateTimeItem.isDeparture());
			restartTimer();
		} else if (choice == okCommand && selItem == anabItem) { // ANAB
			AppHelper.postMessage("departure");
		} else if (choice == startStationsChoice) {
			AppHelper.showScreen(new MessageDialog(Localizer
					.getText("CR_START"), arrivalStationsText(),
					new RequestCallback(this, this, 9),
					0));
		}
	}

	/**
	 * Start priority: the train location, then arrivalStations[0], then the resolved start
	 * station, then a type-98 location for the current-location marker, and otherwise an active
	 * location built from the text. The target follows the same text rules, and the time follows
	 * the same train priority.
	 */
	private TripRequest buildConnection() {
		Location2 conBegin = StationStore
				.findStation((String) this.startItem.getValue());
		Location2 conEnd = StationStore.findStation((String) this.targetItem
				.getValue());

		if (trainTrn != -1) {
			conBegin = trainLocation;
		} else if (arrivalStations != null) {
			conBegin = arrivalStations[0];
		}

		if (conBegin == null) {
			if (((String) this.startItem.getValue()).equals("<<< "
					+ Localizer.getText("LOC_CURRENT") + " >>>")) {
				conBegin = new Location2();
				conBegin.setType(98);
			} else {
				conBegin = new Location2((String) this.startItem.getValue());
				conBegin.setActive(true);
			}
		}
		if (conEnd == null) {
			if (((String) this.targetItem.getValue()).equals("<<< "
					+ Localizer.getText("LOC_CURRENT") + " >>>")) {
				conEnd = new Location2();
				conEnd.setType(98);
			} else {
				conEnd = new Location2((String) this.targetItem.getValue());
				conEnd.setActive(true);
			}
		}
		TalnolorDateTime edate = (TalnolorDateTime) dateTimeItem.getValue();
		if (trainTrn != -1) {
			edate = trainStart;
		} else if (arrivalStations != null) {
			edate = trainPrearrival;
		}
		TripRequest con = new TripRequest(conBegin, conEnd, edate);
		// A via counts only when its row is visible and its value is non-empty; an unresolved via
		// becomes an active location of type 1.
		if (this.viaItem.isVisible() && this.viaItem.getValue() != null
				&& ((String) this.viaItem.getValue()).length() != 0) {
			Location2 via = StationStore.findStation((String) this.viaItem
					.getValue());
			if (via == null) {
				via = new Location2((String) this.viaItem.getValue());
				via.setActive(true);
				via.setType(1);
			}
			con.setViaLocation(via);
		}
		con.setDeparture(dateTimeItem.isDeparture());

		// set products
		if (productItem.isVisible()) {
			con.setProducts(verbSuffix);
		} else if (Talnolor.config.containsKey("VERB_DEF")) {
			con.setProducts((String) Talnolor.config.get("VERB_DEF"));
		}

		if (((String[]) sotRow.getValue())[1].equals("1")) {
			con.setSotRequest(true);
		}
		// The bicycle flag is sent only when the key exists, the row is visible and the box is
		// checked.
		if (Talnolor.hasBicycleKey() && bicycleRow.isVisible()
				&& ((String[]) bicycleRow.getValue())[1].equals("1")) {
			con.setBikeAllowed(true);
		}

		// Train details take priority over the arrival-station search, matching the start and time
		// choice above.
		if (trainTrn != -1) {
			con.setTrainDetails(trainTrn, trainCycle, trainUic, trainName,
					trainLocation, trainStart);
		} else if (arrivalStations != null) {
			con.setTrainSearchLocations(trainName, arrivalStations);
		}
		return con;
	}

	@Override
	public void onLocationSelected(Location2 rel, int keyType) {
		if (rel != null && rel.getType() == 98) {
			gpsTimeout.startTracking(90000L, 60000L);
		}
		if (keyType == 3) { // start station? select target
			this.dateTimeItem.setValue(new TalnolorDateTime());
			this.startItem.setValue(rel);
			selectItemFor(targetItem);
			AppHelper.pushPageWithKey(this, null, "connection", 12);
		} else if (keyType == 1) {
			this.startItem.setValue(rel);
			selectItemFor(searchItem);
		} else if (keyType == 4) {
			this.dateTimeItem.setValue(new TalnolorDateTime());
			selectItemFor(searchItem);
			this.targetItem.setValue(rel);
			AppHelper.pushPageWithKey(this, null, "connection", 12);
		} else if (keyType == 2) {
			this.targetItem.setValue(rel);
			selectItemFor(searchItem);
		} else if (keyType == 6) {
			this.dateTimeItem.setValue(new TalnolorDateTime());
			this.targetItem.setValue(rel);
			// The chosen location is handed to SettingsScreen under key 1 before useHomeAsStart
			// runs.
			new SettingsScreen(null).onLocationSelected(rel, 1);
			useHomeAsStart();
		} else if (keyType == 8) {
			this.dateTimeItem.setValue(new TalnolorDateTime());
			this.viaItem.setValue(rel);
			this.optionsGroup.setExpanded(true);
			selectItemFor(searchItem);
			AppHelper.pushPageDefault(this, this, 9);
		} else if (keyType == 7) {
			this.viaItem.setValue(rel);
			selectItemFor(searchItem);
		}
		RecordStoreCache store = RecordStoreCache
				.open("ConnectionRequest");
		if (StationStore.findStation((String) this.startItem.getValue()) != null) {
			store.put("beginn", (String) startItem.getValue());
		}
		if (StationStore.findStation((String) this.targetItem.getValue()) != null) {
			store.put("ende", (String) targetItem.getValue());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (targetItem != null && targetItem.getText() != null) {
			String end = targetItem.getText();
			if (end != null && end.indexOf(Localizer.getText("GPS_POS")) != -1) {
				gpsTimeout.startTracking(90000L, 60000L);
			}
		}
		if (startItem != null && startItem.getText() != null) {
			String end = startItem.getText();
			if (end != null && end.indexOf(Localizer.getText("GPS_POS")) != -1) {
				gpsTimeout.startTracking(90000L, 60000L);
			}
		}
		restartTimer();
		ThreadedTimerTask refreshTask = new ThreadedTimerTask(this);
		refreshTimer7 = new Timer();
		refreshTimer7.schedule(refreshTask, (60000L - new Date().getTime()
				% 60000L));
	}

	@Override
	public void onRefresh(boolean confirmed, int idx) {
		if (confirmed) {
			switch (idx) {
			case 0:
				onSelected(updateChoice, this);
				break;
			case 1:
				verbText = verbSelector.restartTimer();
				verbSuffix = verbSelector.getRequestProducts();
				verbFull = verbSelector.toString();
				AppHelper.pushPageDefault(this, this, 9);
				break;
			case 2:
				System.exit(0);
				break;
			default:
				break;
			}
		} else {
			switch (idx) {
			case 0:
				AppHelper.pushPageDefault(this, this, 9);
				break;
			case 1:
				verbSelector.applySelection(verbText);
				AppHelper.pushPageDefault(this, this, 9);
				break;
			case 2:
				AppHelper.pushPageDefault(this, this, 9);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * With no home set, a finder with key 6 lets the user pick one, and onLocationSelected then
	 * calls this method again. Otherwise the route runs from the current location (type 98) to
	 * home, at the current time.
	 */
	public void useHomeAsStart() {
		Location2 rel = SettingsScreen.refreshView();
		if (rel == null) {
			LocationFinderView selHome = new LocationFinderView(Localizer
					.getText("TMH_HOME_SELECT"), this, this, 6,
					null, null, false);
			AppHelper.pushPageWithKey(selHome, null, "connection", 12);
		} else {
			targetItem.setValue(rel);
			dateTimeItem.setValue(new TalnolorDateTime());
			rel = new Location2();
			rel.setType(98);
			startItem.setValue(rel);
			selectItemFor(searchItem);
			AppHelper.pushPageWithKey(this, null, "connection", 12);
		}
	}

	/**
	 * Stores the time at once under "time", so it survives even without onPause, then refreshes
	 * the page.
	 */
	public void setDepartureTime(TalnolorDateTime departureTime) {
		this.departureTime = departureTime;
		String time = String.valueOf(this.departureTime.getMillis());
		RecordStoreCache store = RecordStoreCache
				.open("ConnectionRequest");
		store.put("time", time);
		dateTimeItem.setValue(this.departureTime);
		selectItemFor(searchItem);
		restartTimer();
	}

	/**
	 * Loads a request into the form. The options group stays expanded only when the request has a
	 * via, non-default products or the bicycle flag.
	 */
	public void applyConnection(TripRequest con) {
		startItem.setValue(con.getStartLocation());
		targetItem.setValue(con.getTargetLocation());
		viaItem.setValue(con.getViaLocation());

		boolean optionsSet = false;
		if (con.getViaLocation() != null) {
			viaItem.setVisible(true);
			optionsSet = true;
		} else {
			viaItem.setVisible(false);
		}

		// apply produkt list
		String products = con.getProducts();
		verbSelector.applySelection("");
		// With a default configured, products are restored only when they differ from it. Without
		// one, they are restored when they contain character code 48. Otherwise the default is
		// applied.
		if (products != null && Talnolor.config.containsKey("VERB_DEF")
				&& !products.equals((String) Talnolor.config.get("VERB_DEF"))) {
			verbSelector.restoreSelection(0, products);
			optionsSet = true;
		} else if (!Talnolor.config.containsKey("VERB_DEF") && products != null
				&& products.indexOf((char) 48) != -1) {
			verbSelector.restoreSelection(0, products);
			optionsSet = true;
		} else if (Talnolor.config.containsKey("VERB_DEF")) {
			verbSelector.restoreSelection(0, (String) Talnolor.config
					.get("VERB_DEF"));
		}
		verbText = verbSelector.restartTimer();
		verbSuffix = verbSelector.getRequestProducts();
		verbFull = verbSelector.toString();

		if (con.isBikeAllowed()) {
			bicycleRow.setChecked(true);
			optionsSet = true;
		} else {
			bicycleRow.setChecked(false);
		}

		optionsGroup.setExpanded(true);
		if (optionsSet == false) {
			optionsGroup.setExpanded(false);
		}

		// Train fields are kept when the request carries a train number; only -1 clears them.
		if (con.getTrainNr() == -1) { // reset train fields
			resetTrain();
		}

		if (con.isSotRequest()) {
			sotRow.setChecked(true);
			dateTimeItem.setArrowsVisible(false);
		} else {
			sotRow.setChecked(false);
			dateTimeItem.setArrowsVisible(true);
		}
		dateTimeItem.setDeparture(con.isDeparture());
		TalnolorDateTime searchTime = con.getRequestTime();
		if (searchTime != null) {
			dateTimeItem.setValue(searchTime);
		}
		selectItemFor(searchItem);
	}

	@Override
	public void setConfiguration(Configuration c) {
		// Input limits are recomputed only on the first configuration or when orientation or
		// keyboard visibility changes, which is checked before super replaces the stored
		// configuration.
		if (configuration == null
				|| configuration.orientation != c.orientation
				|| configuration.hardKeyboardHidden != c.hardKeyboardHidden) {
			targetItem.setLimits(c.orientation, c.hardKeyboardHidden);
			startItem.setLimits(c.orientation, c.hardKeyboardHidden);
			viaItem.setLimits(c.orientation, c.hardKeyboardHidden);
		}
		super.setConfiguration(c);
	}

	@Override
	public void onSelect(int n) {
		AppHelper.pushPageDefault(this, this, 9);
	}

	@Override
	public void onSelect2(final int n) {
		super.onSelect2(n);
		if (((String[]) sotRow.getValue())[1].equals("1")) {
			TalnolorDateTime requestTime = (TalnolorDateTime) dateTimeItem.getValue();
			TalnolorDateTime now = new TalnolorDateTime();
			if ((trainName != null)
					|| (requestTime.getMinutes() < now.getMinutes()) || (requestTime
							.getMinutes() > now.getMinutes() + 720)) {
				dateTimeItem.setValue(now);
			}
		}
		if (refreshTimer7 != null) {
			refreshTimer7.cancel();
		}
		ThreadedTimerTask refreshTask = new ThreadedTimerTask(this);
		refreshTimer7 = new Timer();
		refreshTimer7.schedule(refreshTask, (60000L - new Date().getTime()
				% 60000L));
	}

	/**
	 * The day argument is stored as trainUic. The arrival-station keys are removed from the store,
	 * so a later loadTrain takes the single-train branch. location, start and end must be non-null
	 * because each is read here.
	 */
	public void setTrain(int trn, int cycle, int day, String name,
			Location2 location, TalnolorDateTime start, TalnolorDateTime end) {
		trainTrn = trn;
		trainCycle = cycle;
		trainUic = day;
		this.trainName = name;
		this.trainNameLabel = name;
		this.trainLocation = location;
		this.trainStart = start;
		this.trainEnd = end;
		RecordStoreCache store = RecordStoreCache
				.open("ConnectionRequest");
		store.put("trainname", name);
		store.put("trainend", String.valueOf(end.getMillis()));
		store.put("traintrn", String.valueOf(trn));
		store.put("traincyc", String.valueOf(cycle));
		store.put("trainuic", String.valueOf(day));
		store.put("trainlocationname", location.getName());
		store.put("trainlocation", location.toKey());
		store.put("trainstart", String.valueOf(start.getMillis()));
		store.remove("trainprearrival");
		store.remove("amountarrstationskey");
		sotRow.setChecked(true);
		dateTimeItem.setArrowsVisible(false);
		dateTimeItem.setNowVisible(true);
	}

	/**
	 * trainEnd and trainNameLabel are kept, so restartTimer can still offer the last train.
	 */
	public void resetTrain() {
		trainTrn = -1;
		trainCycle = -1;
		trainUic = -1;
		trainName = null;
		trainLocation = null;
		trainStart = null;
		arrivalStations = null;
		sotRow.setChecked(false);
		dateTimeItem.setArrowsVisible(true);
		dateTimeItem.setNowVisible(false);
		removeItem(startStationsChoice);
	}

	/**
	 * Restores a train from the store. With "amountarrstationskey" present it rebuilds the
	 * arrival-station list from the indexed keys arrstationname.i, arrstation.i and
	 * arrstationlead.i; otherwise it reads the single-train keys. Integer.parseInt throws
	 * NumberFormatException for a missing or malformed value.
	 */
	public void loadTrain() {
		RecordStoreCache store = RecordStoreCache
				.open("ConnectionRequest");
		trainName = store.getString("trainname");
		String betrLiniStr;
		if ((betrLiniStr = store.getString("trainend")) != null) {
			long tim = Long.parseLong(betrLiniStr);
			trainEnd=new TalnolorDateTime();
			trainEnd.setMillis(tim);
		}
		if (store.contains("amountarrstationskey")) {
			long tim = Long.parseLong(store.getString("trainprearrival"));
			trainPrearrival=new TalnolorDateTime();
			trainPrearrival.setMillis(tim);
			arrivalStations = new Location2[Integer.parseInt(store
					.getString("amountarrstationskey"))];
			for (int i = 0; i < arrivalStations.length; i++) {
				arrivalStations[i] = Location2.parse(store
						.getString("arrstationname." + i), store
						.getString("arrstation." + i));
				arrivalStations[i].setRank(Integer.parseInt((store
						.getString("arrstationlead." + i))));
			}
			// The two train forms exclude each other: loading the station list clears the
			// single-train fields and adds the choice that lists the stations.
			trainTrn = -1;
			trainCycle = -1;
			trainUic = -1;
			trainLocation = null;
			trainStart = null;
			addItem(startStationsChoice);
		} else {
			trainTrn = Integer.parseInt(store.getString("traintrn"));
			trainCycle = Integer.parseInt(store.getString("traincyc"));
			trainUic = Integer.parseInt(store.getString("trainuic"));
			trainLocation = Location2.parse(store
					.getString("trainlocationname"), store
					.getString("trainlocation"));
			if ((betrLiniStr = store.getString("trainstart")) != null) {
				long tim = Long.parseLong(betrLiniStr);
				trainStart=new TalnolorDateTime();
				trainStart.setMillis(tim);
			}
			arrivalStations = null;
			removeItem(startStationsChoice);
		}
		sotRow.setChecked(true);
		dateTimeItem.setArrowsVisible(false);
		dateTimeItem.setNowVisible(true);
	}

	/**
	 * One line per station as "name (rank)"; an empty string when there is no list.
	 */
	private String arrivalStationsText() {
		final StringBuffer buffer = new StringBuffer();
		if (arrivalStations != null) {
			for (int i = 0; i < arrivalStations.length; i++) {
				final Location2 item = arrivalStations[i];
				buffer.append(item.getName() + " (" + item.getRank() + ")\n");
			}
		}
		return buffer.toString();
	}

	@Override
	public boolean confirm(int code, String evt) {
		return false;
	}

}
