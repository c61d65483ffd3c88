/*
 * Subtype that FmcManager throws for rejected caller input, such as a null PIN, empty transaction
 * text or a missing token. Catching FmcInternalException also catches it.
 */
package com.ralvivia.freja.mobile.core.exceptions;

public class FmcInternalValidationException extends FmcInternalException {

    public FmcInternalValidationException(Throwable throwable) {
        super(throwable);
    }

    public FmcInternalValidationException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }

    public FmcInternalValidationException(String detailedMessage) {
        super(detailedMessage);
    }
}
