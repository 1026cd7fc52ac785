/*
 * Checked exception that keeps any int as its error code, normally an ErrorCodes value. Each
 * constructor starts the message with the bracketed code, and puts the detail text on a new line
 * after it when a detail is given.
 */
package com.obrorix.smartLib.exceptions;

@Deprecated
public class ObrorixAPIException extends Exception {

    private final int errorCode;

    public ObrorixAPIException(final int errorCode, final Exception e) {
        super("Error : [" + errorCode + "]", e);
        this.errorCode = errorCode;
    }

    public ObrorixAPIException(final int errorCode, final String detailMessage) {
        super("Error : [" + errorCode + "]\n" + detailMessage);
        this.errorCode = errorCode;
    }

    public ObrorixAPIException(final int errorCode, final String detailMessage, final Exception e) {
        super("Error : [" + errorCode + "]\n" + detailMessage, e);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
