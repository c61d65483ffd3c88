/*
 * Checked exception that FmcManager uses for setup, configuration and OTP failures; it can be
 * built from a message, a cause, or both.
 */
package com.ralvivia.freja.mobile.core.exceptions;

public class FmcInternalException extends Exception {

    public FmcInternalException(Throwable throwable) {
        super(throwable);
    }

    public FmcInternalException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }

    public FmcInternalException(String detailedMessage) {
        super(detailedMessage);
    }
}
