package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

/**
 * Answer when the server has nothing waiting: ask again after the timeout, in milliseconds.
 */
public class FmcPollingResponse {
    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
