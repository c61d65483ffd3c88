/*
 * Checked exception that carries an integer code alongside its message and cause. FmcManager
 * compares getCode against an ErrorCode value to decide whether an initialization error is
 * rethrown.
 */
package com.ralvivia.freja.mobile.core.exceptions;

public class FmcCodeException extends Exception {

    /**
     * Code of exception.
     */
    private final int code;

    public FmcCodeException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }

    public FmcCodeException(int code, String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
        this.code = code;
    }

    public FmcCodeException(int code, String detailedMessage) {
        super(detailedMessage);
        this.code = code;
    }

    /**
     * @return code of problem
     */
    public int getCode() {
        return this.code;
    }
}
