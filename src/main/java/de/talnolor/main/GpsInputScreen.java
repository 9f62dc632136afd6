/*
 * Shows a page that follows the shared location tracker and, once it reports a position other than
 * 0/0, lets the user accept it, optionally prefixed with a typed name. The constructor starts
 * tracking and builds the rows. onResume schedules a repeating task built with this page and the
 * value 1, and onSelect2 treats value 1 as a refresh tick that calls restartTimer. Accepting turns
 * the position into a Location2 and passes it with pointType to the LocationPickListener; without
 * a listener an info dialog is shown instead. onPause cancels the timer.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Timer;

/**
 * Eingabeseite fuer die aktuelle GPS-Position, optional mit eigenem Namen.
 */
public class GpsInputScreen extends de.talnolor.ui.InputPage implements de.talnolor.android.ui.SelectionListener, RequestListener, SelectionListener {

	private LocationPickListener gpsCallback = null;

	private LocationTracker locator = null;

	private Timer refreshTimer;

	private ItemRow nameField;

	private ItemRow coordLabel;

	private ItemRow spacer;

	private ItemRow acceptItem;

	private final String okCommand2 = "ok";

	private final String nameKey = "name";

	/**
	 * Maximale Laenge des Namensfeldes
	 */
	private final int maxNameLength = 20;

	private int idleCount = 0;

	private de.talnolor.android.ui.BasePanel parentScreen;

	private int pointType;

	private int pointIndex;

	private boolean withName = false;

	private de.talnolor.android.ui.Choice acceptButton = new de.talnolor.android.ui.Choice(Localizer.getText("ACCEPT"), de.talnolor.android.ui.Choice.STYLE, 1);

	public GpsInputScreen(de.talnolor.android.ui.BasePanel backPage, LocationPickListener gpsReceiver, int pointType, int pointIndex,
			boolean withName) {
		super();

		locator = LocationTracker.getInstance();
		locator.startTracking(-1, 0);

		this.parentScreen = backPage;
		this.gpsCallback = gpsReceiver;
		this.pointType = pointType;
		this.pointIndex = pointIndex;
		this.withName = withName;

		clearItems();
		addItem(backCommand);

		nameField = new de.talnolor.ui.TextInputField(Localizer.getText("GPS_NAME"), nameKey, "", 0, maxNameLength, this);
		// Stays disabled until restartTimer sees a position while both a callback and withName are
		// present.
		nameField.setEnabled(false);

		this.setListener(this);
		showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer
				.getText("CMD_GPS")));

		coordLabel = new ItemRow(locator
				.describeLocation());

		coordLabel.setMultiLine(true);
		coordLabel.setTag("no select");

		spacer = new ItemRow(" ");
		spacer.setMultiLine(true);
		spacer.setTag("no select");

		acceptItem = new ItemRow(Localizer.getText("ACCEPT"));
		acceptItem.setStyle("TA_NEXT");
		// The tag lets onSelected tell that the ok command was issued while this row was selected.
		acceptItem.setTag(okCommand2);
		// Enabled by restartTimer only after the first non-zero position.
		acceptItem.setEnabled(false);
		showItems(new ItemRow[] { coordLabel, spacer, nameField, acceptItem });

	}

	/**
	 * Runs on every refresh tick: it rewrites the coordinate text and the progress dots, and
	 * enables the accept controls once a position exists.
	 */
	private synchronized void restartTimer() {
		// main widget with the gps data
		coordLabel.setLabel(locator.describeLocation());

		// Fortschrittspunkte waehrend der Positionssuche
		String dots = " ";
		// The leading space is trimmed away on the first pass, so idleCount 3 gives "..." and
		// idleCount 0 leaves the label as " ".
		for (int i = 1; i <= idleCount; i++) {
			dots = dots.trim() + ".";
		}
		spacer.setLabel(dots);

		// this name field can be modified only if GPS data accuired
		if (locator.getLatitude() == 0 && locator.getLongitude() == 0) {
			removeItem(acceptButton);
		}
		else {
			if (gpsCallback != null) {
				if (withName) {
					nameField.setEnabled(true);
				}
			}
			acceptItem.setEnabled(true);
			spacer.setEnabled(false);
			addItem(acceptButton);
			addItem(okCommand);
		}
		// java.util.Timer runs its tasks on a background thread, so the redraw is handed to the UI
		// thread.
		invalidateOnUiThread();
	}

	@Override
	public void onSelected(de.talnolor.android.ui.Choice choice, de.talnolor.android.ui.BasePanel p) {
		ItemRow curItem = getSelectedItem();
		// Tracking is stopped on leaving unless getFixState() returns 2.
		if (choice == backCommand) {
			if (locator != null) {
				if (locator
						.getFixState() != 2) {
					locator.stop();
				}
			}
			AppHelper.pushPageDefault(parentScreen, this, 9);
		}
		else if ((choice == acceptButton)
				|| ((choice == okCommand) && curItem.getTag().equals(okCommand2))) {
			// With no position yet, accepting does nothing.
			if ((locator.getLatitude() == 0) && (locator.getLongitude() == 0)) {
			}
			else {
				locator.stop();
				refreshTimer.cancel();
				if (gpsCallback != null) {
					// For example, a typed name "Home" yields "Home-" followed by the geocoded
					// name; a blank name keeps the geocoded name alone.
					String locationName =
							AppHelper
							.reverseGeocode(locator.getLatitude(),
									locator.getLongitude());
					if (withName) {
						// Newlines become spaces and outer whitespace is trimmed, so a name
						// consisting only of whitespace counts as empty.
						String customName =
								((String) nameField.getValue())
								.replace('\n',
										' ').trim();
						if (!customName.equals("")) {
							locationName = customName + "-" + locationName;
						}
					}
					if (locator != null) {
						// The id string carries the name plus X as longitude and Y as latitude,
						// matching the setX/setY calls below.
						Location2 point =
								new Location2(locationName, "A=16@O="
										+ locationName
										+ "@X="
										+ locator.getLongitude()
										+ "@Y="
										+ locator
										.getLatitude());
						point.setX(locator.getLongitude());
						point.setY(locator.getLatitude());
						point.setType(3);
						// The point is marked selected only when no name was asked for.
						point.setSelected(!withName);
						gpsCallback.onLocationSelected(point, pointType);
					}
				}
				else {
					AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_INFO"), Localizer.getText
							("GPS_TYPE_SAVE"),
							this,
							1));
				}
			}
		}
	}

	@Override
	public void onSelect2(int value) {
		if (value == 1) {
			if ((locator.getLatitude() == 0) && (locator.getLongitude() == 0)) {
				// While there is no position, idleCount cycles 0, 1, ..., 20 and then back to 0,
				// so the dots grow to twenty and start over; a position resets it to 0.
				if (idleCount != 20) {
					idleCount++;
				}
				else {
					idleCount = 0;
				}
			}
			else {
				idleCount = 0;
			}
			// A fix state of 0 shows the tracker's description in a dialog instead of refreshing
			// the rows.
			if (locator
					.getFixState() != 0) {
				restartTimer();
			}
			else {
				AppHelper.showScreen((ScreenProvider) new MessageDialog(
						Localizer.getText("CMD_GPS"),
						locator
						.describeLocation(), this,
						1));
			}
		}
		else {
			super.onSelect2(value);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new Timer is created on every resume because a cancelled Timer cannot be scheduled
		// again; the first tick runs at once and then every 1000 ms.
		ThreadedTimerTask timerTask = new ThreadedTimerTask(this, 1);
		refreshTimer = new Timer();
		refreshTimer.schedule(timerTask, 0, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		// Nulling the field marks that no timer is running while the page is paused.
		refreshTimer = null;
	}

	@Override
	public boolean confirm(int actionType, String answer) {
		return false;
	}

	@Override
	public void onSelect(int value) {
		// Value 0 redisplays this page, and value 1 returns to the page that opened it.
		if (value == 0) {
			AppHelper.pushPageDefault(this, this, 9);
			return;
		}
		else if (value == 1) {
			AppHelper.pushPageDefault(parentScreen, this, 9);
		}
	}

}
