package de.talnolor.android.livemap;

/**
 * Single position for animated display of track positions
 *
 */
class TimedPosition {
	/**
	 * The marker whose track queue holds this point.
	 */
	final TrainMarker owner;
	
	TimedPosition (TrainMarker owner) {
		this.owner = owner;
	}
	
	/**
	 * Milliseconds, compared with System.currentTimeMillis() during interpolation.
	 */
	long time;
	int lat;
	int lon; 
	int code;
	int extraCode;
	int flag;
}
