package de.talnolor.main;

import de.talnolor.ui.Localizer;

import org.json.JSONObject;

/**
 * Failure of a push server call (android/PushSubscriptions). Codes: -1 network failure, -2
 * unusable or non-OK answer, -3 not registered for push messages yet, -4 push disabled. A non-OK
 * answer of the server is kept with the exception.
 */
public final class PushException extends Exception {

    private final int errorCode;

    private final JSONObject response;

    public PushException(int errorCode) {
        this(errorCode, null);
    }

    public PushException(int errorCode, JSONObject response) {
        super("push error " + errorCode);
        this.errorCode = errorCode;
        this.response = response;
    }

    /**
     * The text for the user: "PUSH_ERROR_<n>" for code -n if the texts have that key, otherwise
     * the general "PUSH_ERROR".
     */
    public String getErrorText() {
        String key = "PUSH_ERROR_" + (-errorCode);
        String text = Localizer.getText(key);
        if (text == null || text.equals(key)) {
            text = Localizer.getText("PUSH_ERROR");
        }
        return text;
    }

    /**
     * True when the server answered and refused the request (code -2 with an answer), e.g. the
     * deletion of a subscription it no longer knows. Network failures, a missing registration and
     * answers that could not be read are not ignorable.
     */
    public boolean isIgnorable() {
        return errorCode == -2 && response != null;
    }
}
