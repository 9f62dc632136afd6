/*
 * Turns incoming push intents into notifications and reports registration outcomes. For a message,
 * config and locale are loaded first, and then the "sid" extra decides the path. Without a
 * matching local subscription, that sid is unsubscribed. Otherwise the subscription screen is
 * asked to refresh, and a notification is posted under that id that opens Talnolor with the
 * message's extras. Registration errors post a fixed-id notification whose tap target depends on
 * the error. A new key is handed to PushSubscriptions.registerToken, and unregistration is only
 * logged.
 */
package de.talnolor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.EmptyResponseListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.PushException;
import de.talnolor.main.PushSubscriptionsScreen;
import de.talnolor.main.ValueListener;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.Localizer;

/**
 * Receives push messages from the C2DM service
 * handles error messages and displays message notifications
 */
public class PushReceiver extends com.google.android.c2dm.a_2 implements ValueListener {

	// handles an incoming push message
	@Override
	protected void a( Context context, Intent intent ) {
		Talnolor.loadConfig( new ContextHolder( context ) );
		if ( !Localizer.isLoaded() ) {
			Localizer.loadLocale( new ContextHolder( this ) );
		}

		String sid = intent.getStringExtra( "sid" );

		// A sid without a local subscription is passed to unsubscribe with a listener that ignores
		// the response, and no notification is shown.
		if ( !PushSubscriptionsScreen.hasSubscription( new ContextHolder( this ), sid ) ) {
			try {
				PushSubscriptions.unsubscribe( this, new EmptyResponseListener(), Integer.parseInt( sid ) );
			}
			catch ( PushException ignored ) {
			}
		}
		else {
			PushSubscriptionsScreen.requestRefresh( sid );

			long when = System.currentTimeMillis();

			String title = Localizer.getText( "PUSH_NOTI_TITLE" );

			String origin = intent.getStringExtra( "origin" );
			String destination = intent.getStringExtra( "destination" );

			// The subscription id serves as the notification id, so a new message for the same
			// subscription replaces its earlier notification, while different subscriptions stack.
			int notificationId = Integer.parseInt( intent.getStringExtra( "sid" ) );

			// PUSH_NOTI_TEXT is used as a format string, with origin and then destination as its
			// arguments.
			String mymessage = String.format( Localizer.getText( "PUSH_NOTI_TEXT" ), origin, destination );

			Intent notificationIntent = new Intent( this, Talnolor.class );
			notificationIntent.setAction( "de.talnolor.android.PUSH_NOTIFICATION" );
			notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

			// All push extras are copied, so Talnolor receives the full message data.
			Bundle extras = intent.getExtras();
			notificationIntent.putExtras( extras );

			// The request code is the same id and FLAG_UPDATE_CURRENT is set. Each subscription
			// therefore keeps its own PendingIntent, whose extras are refreshed with the latest
			// message.
			PendingIntent contentIntent = PendingIntent.getActivity( this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

			Notification n = new Notification( R.drawable.push_info_icon, mymessage, when );

			n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
			n.defaults = n.defaults | Notification.DEFAULT_LIGHTS;
			n.defaults = n.defaults | Notification.DEFAULT_VIBRATE;
			n.defaults = n.defaults | Notification.DEFAULT_SOUND;

			n.setLatestEventInfo( context, title, mymessage, contentIntent );

			NotificationManager nm = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );

			nm.notify( notificationId, n );
		}
	}

	// handles a registration error
	@Override
	protected void a( Context context, String errorId ) {
		Talnolor.loadConfig( new ContextHolder( context ) );
		if ( !Localizer.isLoaded() ) {
			Localizer.loadLocale( new ContextHolder( this ) );
		}

		// These defaults apply to any errorId not matched below and open Talnolor with the MAIN
		// action.
		String notititle = "Standard-Message";
		String title = "Allgemeiner Fehler";
		String message = "Push nicht eingerichtet.";
		Intent notificationIntent = new Intent( context, Talnolor.class );
		notificationIntent.setAction( "android.intent.action.MAIN" );

		if ( errorId.equals( "ACCOUNT_MISSING" ) ) {
			notititle = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			title = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			message = Localizer.getText( "PUSH_REG_ERROR_ACCOUNT" );
			// An intent carrying only an action and no component opens whichever system settings
			// screen handles that action.
			notificationIntent = new Intent();
			notificationIntent.setAction( "android.settings.ADD_ACCOUNT_SETTINGS" );
		}
		else if ( errorId.equals( "AUTHENTICATION_FAILED" ) ) {
			notititle = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			title = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			message = Localizer.getText( "PUSH_REG_ERROR_PASSWORD" );
			notificationIntent = new Intent();
			notificationIntent.setAction( "android.settings.SYNC_SETTINGS" );
		}
		else if ( errorId.equals( "TOO_MANY_REGISTRATIONS" ) ) {
			notititle = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			title = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			message = Localizer.getText( "PUSH_REG_ERROR_MANY" );
			notificationIntent = new Intent();
			notificationIntent.setAction( "android.settings.MANAGE_APPLICATIONS_SETTINGS" );
		}
		else if ( errorId.equals( "PHONE_REGISTRATION_ERROR" ) ) {
			// This case changes only the texts and keeps the default intent to Talnolor.
			notititle = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			title = Localizer.getText( "PUSH_REG_ERROR_TITLE" );
			message = Localizer.getText( "PUSH_REG_ERROR_PHONE" );
		}

		// Request code 0 and notification id 0 are fixed, so a later registration error replaces
		// the earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );

		Notification not = new Notification( R.drawable.push_info_icon, notititle, 0 );
		not.flags = not.flags | Notification.FLAG_AUTO_CANCEL;
		not.setLatestEventInfo( context, title, message, contentIntent );

		NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		nm.notify( 0, not );
	}

	// handles a successful registration with the given key
	@Override
	protected void b( Context context, String key ) {

		// The receiver passes itself as the ValueListener, and its setIndex and setText do
		// nothing, so only the boolean result is used.
		boolean result = PushSubscriptions.registerToken( this, this, key );

		if ( result == true ) {
			Log.i( "Talnolor Push", "keydaten aktualisiert" );
		}
		else {
			Log.e( "Talnolor Push", "keyupdate fehlgeschlagen" );
		}
	}

	// handles the unregistration
	@Override
	protected void a( Context context ) {
		Log.i( "Talnolor Push", "unregistered" );
	}

	/**
	 * dummy implementation of ValueListener interface
	 */
	@Override
	public void setIndex( int index ) {
	}

	/**
	 * dummy implementation of ValueListener interface
	 */
	@Override
	public void setText( String title ) {
	}

}
