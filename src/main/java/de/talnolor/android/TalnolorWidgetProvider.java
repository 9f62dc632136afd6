/*
 * Keeps home-screen widgets refreshed through a one-shot RTC alarm that is set only while the
 * widgets are active, the screen is on and some widget has cached trip data. The "prefer" shared
 * preferences hold the active and screen flags, the next search time and the last online time.
 * Battery, screen and enable or disable events update them and then call scheduleUpdate, which
 * sets or cancels the "widget.extra" alarm and starts or stops ScreenStateService. That alarm and
 * onUpdate lead to refreshWidgets, which hands all widget ids to the WidgetService loaded by name.
 */
package de.talnolor.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.talnolor.main.Talnolor;
import de.talnolor.main.TripRequest;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.RecordStoreCache;

public class TalnolorWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		// The requested time is five minutes from now, but scheduleUpdate may move it earlier.
		scheduleUpdate( context, System.currentTimeMillis() + 5 * 60 * 1000 );
		refreshWidgets( context );
	}

	@Override
	public void onEnabled( Context context ) {
		setActive( context, true );
		setScreenState( context, true );
	}

	@Override
	public void onDisabled( Context context ) {
		// With the cache cleared, scheduleUpdate finds no widget data, so the call in setActive
		// cancels the alarm and stops the service.
		RecordStoreCache cache = RecordStoreCache.open( new ContextHolder( context ), "widgetdata" );
		cache.clear();

		setActive( context, false );
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		super.onReceive( context, intent );

		if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_BATTERY_LOW ) ) {
			setActive( context, false );
		}
		else if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_BATTERY_OKAY ) ) {
			setActive( context, true );
		}
		else if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
			setScreenState( context, false );
		}
		else if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_SCREEN_ON ) ) {
			setScreenState( context, true );
		}
		else if ( intent.getAction() != null && intent.getAction().equals( "widget.extra" ) ) {
			refreshWidgets( context );
		}
		else if ( intent.getAction() != null && intent.getAction().equals( "widget.online" ) ) {
			int[] ids = null;
			// -1 marks a missing extra, in which case ids stays null and that null is passed on to
			// the service.
			if ( intent.getIntExtra( "widget.appwidgetid", -1 ) != -1 ) {
				ids = new int[]{intent.getIntExtra( "widget.appwidgetid", -1 )};
			}

			SharedPreferences settings = context.getSharedPreferences( "prefer", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong( "lastonline", 0 );
			editor.commit();

			startWidgetService( context, ids );
		}
		else {
			Log.w( "WIDGET LOG", "no intent handling possible" );
		}
	}

	public static void scheduleUpdate( Context context, long time ) {
		Talnolor.loadConfig( new ContextHolder( context ) );

		Intent extraIntent = new Intent( context, TalnolorWidgetProvider.class );
		extraIntent.setAction( "widget.extra" );
		// The same action and request code yield the same PendingIntent each time, so the cancel
		// calls below remove an alarm set earlier.
		PendingIntent extraPendingIntent = PendingIntent.getBroadcast( context, 0, extraIntent, 0 );
		AlarmManager alarm = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		SharedPreferences settings = context.getSharedPreferences( "prefer", Context.MODE_PRIVATE );

		boolean hasWidgetData = false;
		ComponentName thisWidget = new ComponentName( context, TalnolorWidgetProvider.class );
		// hasWidgetData becomes true at the first widget whose cached bytes build a TripRequest
		// without an exception. A missing or unreadable entry just moves on to the next id.
		int[] appWidgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds( thisWidget );
		if ( appWidgetIds != null && appWidgetIds.length > 0 ) {
			RecordStoreCache cache = RecordStoreCache.open( new ContextHolder( context ), "widgetdata" );

			for ( int i = 0; i < appWidgetIds.length; i++ ) {
				try {
					new TripRequest( cache.getBytes( String.valueOf( appWidgetIds[i] ) ) );
					hasWidgetData = true;

					break;
				}
				catch ( Exception ignored ) { }
			}
		}

		Intent intent = new Intent( context, ScreenStateService.class );

		if ( settings.getBoolean( "active", true ) && settings.getBoolean( "screen", true ) && hasWidgetData ) {
			alarm.cancel( extraPendingIntent );
			long lastOnline = settings.getLong( "lastonline", 0 );
			// Values are rounded down to whole minutes by integer division. For example, a
			// lastonline of 125500 gives (425500/60000)*60000 = 420000, and a lastonline of 0
			// gives 300000, far below any current time.
			lastOnline = ((lastOnline + 5 * 60 * 1000) / 60 / 1000) * 60 * 1000;

			time = (time / 60 / 1000) * 60 * 1000;
			long nextSearch = settings.getLong( "nextsearch", System.currentTimeMillis() + 5 * 60 * 1000 );
			time = Math.min( time, lastOnline );
			// A stored nextsearch pulls the time earlier only while it still lies in the future; a
			// past value is ignored.
			if ( nextSearch > System.currentTimeMillis() ) {
				time = Math.min( nextSearch, time );
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong( "nextsearch", time );
			editor.commit();

			alarm.set( AlarmManager.RTC, time, extraPendingIntent );
		}

		// The service runs whenever the widget is active and has data, whatever the screen flag
		// says.
		if ( settings.getBoolean( "active", true ) && hasWidgetData ) {
			context.startService( intent );
		}
		else {
			alarm.cancel( extraPendingIntent );
			context.stopService( intent );
		}
	}

	private void setActive( Context context, boolean active ) {
		SharedPreferences settings = context.getSharedPreferences( "prefer", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( "active", active );
		editor.commit();

		scheduleUpdate( context, System.currentTimeMillis() + 5 * 60 * 1000 );
	}

	private void setScreenState( Context context, boolean screenOn ) {
		SharedPreferences settings = context.getSharedPreferences( "prefer", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( "screen", screenOn );
		editor.commit();

		// Reusing the stored nextsearch keeps a screen change from pushing the pending refresh
		// further out.
		scheduleUpdate( context, settings.getLong( "nextsearch", System.currentTimeMillis() + 5 * 60 * 1000 ) );
	}

	public static void refreshWidgets( Context context ) {
		ComponentName thisWidget = new ComponentName( context, TalnolorWidgetProvider.class );
		int[] appWidgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds( thisWidget );

		startWidgetService( context, appWidgetIds );
	}

	public static void startWidgetService( Context context, int[] appWidgetIds ) {
		if ( AppHelper.getSdkVersion() >= 7 ) {
			try {
				// The service class is loaded by name and only on SDK level 7 or higher. If it is
				// absent, the exception is logged and nothing starts.
				Class widgetServiceClass = Class.forName( "de.talnolor.android.WidgetService" ).asSubclass( Service.class );

				Intent service = new Intent( context, widgetServiceClass );
				service.putExtra( "widget.appwidgetid", appWidgetIds );
				context.startService( service );
			}
			catch ( ClassNotFoundException e ) {
				Log.i( "WIDGET LOG", "widget service not found" );
			}
		}
	}

}
