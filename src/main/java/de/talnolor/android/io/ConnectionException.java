package de.talnolor.android.io;

/**
 * Unchecked failure to hand a URL to the platform (the app's openUrl, as MIDP's platformRequest
 * with its ConnectionNotFoundException). Callers that open the update or ticket page catch it and
 * go on.
 */
@SuppressWarnings("serial")
public class ConnectionException extends RuntimeException {
}
