/*
 * Holds the server's minimum and maximum PIN length, both 0 until set; toString prints them as,
 * e.g., "[minLength: 4, maxLength: 8]".
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

import java.io.Serializable;

/**
 * PIN rules sent by the server: the allowed PIN lengths.
 */
public class FmcPinPolicy implements Serializable {
    private int minLength;
    private int maxLength;

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public String toString() {
        return "[minLength: " + minLength + ", maxLength: " + maxLength + "]";
    }
}
