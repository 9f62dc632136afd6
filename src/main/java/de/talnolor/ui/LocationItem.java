package de.talnolor.ui;

import android.content.res.Configuration;
import android.location.Location;
import android.widget.LinearLayout;
import de.talnolor.android.OrientationSensor;
import de.talnolor.android.RadarView;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Location2;

/**
 * Displays a item that can show a compass and the distance till it
 * 
 */
public final class LocationItem extends ItemRow {
	private RadarView compassView;
	LocationTracker senderRef;
	private boolean enabled;
	private long lastUpdate;

	private boolean showDistance = false;

	private Location2 target = null;

	/**
	 * When view is true, radarImage becomes the row icon; otherwise the compass view draws it.
	 * size is passed on as the compass alpha.
	 */
	public LocationItem(MultiImage radarImage, String text, boolean view, int size) {
		super(text);
		enabled = true;
		lastUpdate = 0;
		compassView = new RadarView(TalnolorActivity.activity);
		if (view) {
			if (radarImage != null) {
				setIcon(radarImage);
			}
		} else {
			compassView.setImage(radarImage);
		}
		compassView.setAlpha(size);
		senderRef = LocationTracker.getInstance();
	}

	/**
	 * Set destination
	 * 
	 * @param location2
	 *            Destination
	 */
	public void setTarget(Location2 location2) {
		target = location2;
	}

	/**
	 * Enable the item
	 * 
	 * @param b
	 *            Set to true to enable the row, else inactive
	 */
	public void setEnabled(boolean b) {
		enabled = b;

	}

	/**
	 * Is the row enabled?
	 * 
	 * @return True if enabled, else false
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isUpdatable() {
		return true;
	}

	/**
	 * Update the location
	 */
	@Override
	public void update() {
		long timeNow = System.currentTimeMillis();
		boolean update;
		// A new fix is requested at most once every 90 seconds. lastUpdate starts at 0, so the
		// first call always requests one.
		if (lastUpdate + 1000 * 90 < timeNow) {
			lastUpdate = timeNow;
			update = true;
		} else {
			update = false;
		}
		if (update) {
			senderRef.requestFix(90000, -1, 60000, null);
		}

		// Coordinates are in microdegrees, and a position of exactly 0/0 counts as no fix.
		if (senderRef.getLatitude() == 0 && senderRef.getLongitude() == 0) {
			if (showDistance) {
				if (getSubtitle() != null && getSubtitle().length() > 0) {
					setSubtitle(getSubtitle());
				} else {
					setSubtitle(Localizer.getText("LOCATING_UNKNOWN"));
				}
			}
			compassView.setSpinning(false);
		} else {

			float[] afloat = new float[3];
			double lat1 = senderRef.getLatitude() / 1e6;
			double lon1 = senderRef.getLongitude() / 1e6;
			// Y is latitude and X is longitude, both in microdegrees; for example, 52520000
			// becomes 52.52. A target must be set before update runs with a fix.
			double lat2 = target.getY() / 1e6;
			double lon2 = target.getX() / 1e6;

			// Fills [0] with the distance in metres and [1] with the initial bearing in degrees,
			// in the range -180 to 180.
			Location.distanceBetween(lat1, lon1, lat2, lon2, afloat);

			if (showDistance && afloat != null && afloat.length > 0) {
				// A distance no larger than the fix accuracy is shown as inaccurate instead of as
				// a number.
				if (afloat[0] <= senderRef.getBestAccuracy()) {
					setSubtitle(Localizer.getText("LOCATING_INACCURATE"));
				} else if (afloat[0] < 1000) {
					setSubtitle(((int) afloat[0]) + "m");
				} else {
					// For example, 2345 m gives "2.3km". The decimal separator follows the default
					// locale.
					setSubtitle(String.format("%.1f", afloat[0] / 1000) + "km");
				}
			}

			float f = OrientationSensor.getInstance().getValue();

			if (f != OrientationSensor.defaultValue) {
				float newOr;

				if (TalnolorActivity.activity.getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape the sensor heading is turned by 90 degrees.
					newOr = (f + 90) % 360;
				} else {
					newOr = f % 360;
				}

				// bearing to the target relative to the device heading
				float bearing = afloat[1] < 0 ? afloat[1] + 360 : afloat[1];
				// Normalised to 0..360. For example, bearing 30 and heading 300 give -270, which
				// becomes 90.
				float rotation = bearing - newOr;
				if (rotation < 0) {
					rotation += 360;
				}
				compassView.setAngle(rotation);
				compassView.setSpinning(true);
			} else {
				compassView.setSpinning(false);
			}
		}
	}

	/**
	 * Set if the distance should be shown
	 * 
	 * @param show
	 *            Set to true to show distance
	 */
	public void setShowDistance(boolean show) {
		showDistance = show;
	}

	/**
	 * Build the panel for the radar view
	 */
	@Override
	protected void onBuildViews() {
		super.onBuildViews();
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		startBox.addView(compassView, llp);
	}
}
