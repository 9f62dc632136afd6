/*
 * Lazily created shared reader of the device orientation sensor. getValue registers for sensor
 * events only while no reading is cached, and it answers defaultValue (1000) until the first event
 * arrives; onSensorChanged then caches the reading. Every getValue call restarts a 300000 ms (five
 * minute) timer whose task is given this object. stopListening cancels that timer, drops the
 * cached reading and unregisters, so the next getValue starts again from defaultValue.
 */
package de.talnolor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.SelectionListener;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Timer;

public class OrientationSensor implements SensorEventListener,
		SelectionListener {

	private static OrientationSensor instance = null;

	private SensorManager sensorManager = null;
	private Sensor sensor = null;

	private float lastValue = -1;
	private boolean hasValue = false;

	private Timer timeoutTimer = null;

	// returned when there is no sensor
	public static float defaultValue = 1000;

	/**
	 * Without a sensor manager or orientation sensor, sensor stays null and getValue keeps
	 * returning defaultValue.
	 */
	private OrientationSensor() {
		sensorManager = (SensorManager) TalnolorActivity.activity.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
	}

	public static OrientationSensor getInstance() {
		if (instance == null) {
			instance = new OrientationSensor();
		}

		return instance;
	}

	public float getValue() {
		if (timeoutTimer != null)
			timeoutTimer.cancel();

		ThreadedTimerTask sensorCloseTask = new ThreadedTimerTask(this);
		// set timer to cancel sensor after 5 minutes
		timeoutTimer = new Timer();
		timeoutTimer.schedule(sensorCloseTask, 300000);

		if (!hasValue) {
			// no value cached. register listener
			if (sensor != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}

			return defaultValue;
		}

		// return value from cache
		return lastValue;
	}

	// SensorEventListener methods
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	public void onSensorChanged(SensorEvent event) {
		hasValue = true;
		// values[0] of an orientation event is the azimuth in degrees.
		lastValue = event.values[0];
	}

	// SelectionListener methods
	public void onSelect2(int selection) {
		// called by the timer stopping this listener
		stopListening();
	}

	public void stopListening() {
		if (timeoutTimer != null)
			timeoutTimer.cancel();

		timeoutTimer = null;
		hasValue = false;

		if (sensor != null) {
			sensorManager.unregisterListener(this);
		}
	}
}
