package de.talnolor.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs while widgets with data are active (TalnolorWidgetProvider.scheduleUpdate starts and stops
 * it). SCREEN_ON and SCREEN_OFF reach only receivers registered at run time, so this service
 * registers a widget provider for them; the provider stores the screen state and pauses or
 * resumes the refresh alarm.
 */
public class ScreenStateService extends Service {

	private BroadcastReceiver screenReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_ON );
		filter.addAction( Intent.ACTION_SCREEN_OFF );
		screenReceiver = new TalnolorWidgetProvider();
		registerReceiver( screenReceiver, filter );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Started again on every scheduleUpdate; the receiver is registered only once, in onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if ( screenReceiver != null ) {
			unregisterReceiver( screenReceiver );
			screenReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
}
