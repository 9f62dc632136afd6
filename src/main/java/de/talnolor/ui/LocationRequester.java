/*
 * Registers the tracker for GPS and network location updates with no minimum time or distance,
 * each provider in its own try block so that a failure with one does not stop the other. When
 * neither provider reports as enabled, it sets the tracker's fixState to 0 and reports code 1 to
 * its listener through onPress.
 */
package de.talnolor.ui;

import android.location.LocationManager;

class LocationRequester implements Runnable {

	final LocationTracker outer;
	
	LocationRequester(LocationTracker lt){
		outer = lt;
	}
	
	
	@Override
	public void run(){
		
		boolean gpsAvailable = false;
		
		try{
			outer.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, outer);
			gpsAvailable = outer.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(Exception e) { }
		
		boolean networkAvailable = false;
		
		try{
			outer.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, outer);
			networkAvailable = outer.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception e) { }

		if(!gpsAvailable && !networkAvailable){

				outer.fixState = 0;
				if(outer.listener != null){
					outer.listener.onPress(1);
				}
		}
		
}
}
