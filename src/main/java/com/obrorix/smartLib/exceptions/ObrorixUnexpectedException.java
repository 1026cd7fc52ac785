/*
 * Checked exception that pairs an error code and a source tag with a cause, a detail message, or
 * both. Each constructor builds a "From: tag | Error" message, stores the code and tag, and
 * derives the importance flag from the code. Its last step is log(), which writes the exception to
 * Android's error log unless the code is UNKNOWN. fake() builds an UNKNOWN-coded instance, so it
 * is never logged.
 */
package com.obrorix.smartLib.exceptions;

import android.util.Log;

/**
 * How to use it?
 * catch standard exception, set a code and throw this one!
 */
public class ObrorixUnexpectedException extends Exception {

    private static final String TAG = "ObrorixException";
    private final int errorCode;
    private final String tag;
    private final boolean important;

    public static ObrorixUnexpectedException fake() {
        return new ObrorixUnexpectedException(ErrorCodes.UNKNOWN, TAG, "fake exception");
    }

    public ObrorixUnexpectedException(final int errorCode, final String tag, final Exception e) {
        // This constructor writes "Error:" without the space that the other two put before the
        // colon, so messages differ slightly depending on which constructor was used.
        super("From: " + tag + " | Error: [" + errorCode + "]", e);
        this.errorCode = errorCode;
        this.tag = tag;
        this.important = isImportant(errorCode);
        // log() runs last so that getMessage() and errorCode are already set. The exception is
        // logged as soon as it is constructed, even if it is never thrown.
        log();
    }

    public ObrorixUnexpectedException(final int errorCode, final String tag, final String detailMessage) {
        super("From: " + tag + " | Error : [" + errorCode + "] -> " + detailMessage);
        this.errorCode = errorCode;
        this.tag = tag;
        this.important = isImportant(errorCode);
        log();
    }

    public ObrorixUnexpectedException(final int errorCode, final String tag, final String detailMessage, final Exception e) {
        super("From: " + tag + " | Error : [" + errorCode + "] -> " + detailMessage, e);
        this.errorCode = errorCode;
        this.tag = tag;
        this.important = isImportant(errorCode);
        log();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTag() {
        return tag;
    }

    public boolean isImportant() {
        return important;
    }

    private void log() {
        if (errorCode != ErrorCodes.UNKNOWN) {
            Log.e(TAG, getMessage(), this);
        }
    }

    /**
     * Every code outside the two listed API codes gives true, and that includes UNKNOWN, so a
     * fake() exception counts as important.
     */
    private boolean isImportant(final int errorCode) {
        switch (errorCode) {
            case ErrorCodes.API_CONNECTION_ERROR:
            case ErrorCodes.API_RETURN_WRONG_LOGIN_PWD:
                return false;
            default:
                return true;
        }
    }
}
