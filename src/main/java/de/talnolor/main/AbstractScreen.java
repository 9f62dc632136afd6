/*
 * Base for screens that keep the trip request they were created with.
 */
package de.talnolor.main;

public abstract class AbstractScreen {
	
	protected TripRequest request;
	
	public AbstractScreen (TripRequest request ) {
		this.request = request;
	}

}
