package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

/**
 * Error answer of a server: its error code and message.
 */
public class StatusResponse {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
