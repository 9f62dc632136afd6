package de.talnolor.android;

import android.util.Log;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.ui.Localizer;

/**
 * Class that provides the interface the native program
 * is calling. This may be used to show error messages to the user.
 * 
 * The class uses a lock object to force the user to respond to the error
 * message dialog before it ends the call of the native method.
 * 
 */
public class JNICallback {
	
	/*
	 * locks a dialog until the user responses to it.
	 * This is done in way that forces the native code to be idle
	 * until user has got information about failures. 
	 */

	public final static Object lock = new Object();
    public static boolean responseReady = false;
    
    static String okLabel = Localizer.getText("OK");

    /*
     * variable handling additional notice processing
     */
    
    private static StringPairListener messageListener = null;


	/**
	 * Blocks the calling native thread until the user answers, unless a listener takes the message
	 * instead. Must not run on the UI thread, which the dialog needs while this one waits. Static
	 * synchronization lets one message through at a time.
	 */
	public static synchronized void invokeMessageBox( final String caption, final String message ) {

		Log.e( caption, message );

		if ( messageListener != null ) {
			messageListener.onValuesChanged( caption, message );
		}
		else {

			synchronized( lock ) {
				final Object lock = new Object();

				TalnolorActivity.activity.runOnUiThread( new ErrorDialogRunnable(caption, message, lock) );

				// the native program waits until the user
				// has pressed some button

				// this is done within the thread the callback comes from
				synchronized (lock) {

					// The loop keeps waiting through interrupts and spurious wakeups until
					// responseReady is set.
					while(responseReady == false) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							// keep waiting
						}
					}

				}

				responseReady = false; // prepare for next call

			}

		} // no listener available
	}

}
