/*
 * Carries the error code, message and request URL of a failed network request, and turns the code
 * into a localized error dialog. The URL is stored without its query string.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;

/**
 * Exception that wraps the critical information and status of a failed
 * network request.
 *
 */
public final class NetworkException extends Exception {

    private int errorCode;

    private String errorMessage;

    private String errorUrl;

    private int retryCount = 0;

    public NetworkException(int errorCode, String errorMessage,
            String requestUrl)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorUrl = requestUrl;
        // strip the query part of the URL
        int helpPos1 = errorUrl.indexOf('?');
        if (helpPos1 > 0) {
            this.errorUrl = errorUrl.substring(0, helpPos1);
        }
    }

    public NetworkException(int errorCode, Exception err, String requestUrl) {
        // The wrapped exception contributes only its toString text, which becomes the message.
        this(errorCode, err.toString(), requestUrl);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSubCode(int count) {
        this.retryCount = count;
    }

    /**
     * The dialog text is looked up under "INET_ERR_" plus the code, so code 3 reads INET_ERR_3.
     * requestListener and resultCode are passed on to the dialog.
     */
    public ScreenProvider buildErrorDialog(RequestListener requestListener,
            int resultCode) {
        return new MessageDialog(Localizer.getText("INET_ERR_PRE"),
                Localizer.getText("INET_ERR_" + this.errorCode), requestListener, resultCode);
    }
}
