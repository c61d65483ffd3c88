package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

/**
 * Answer to the protocol negotiation: the version to use and for how long, in milliseconds.
 */
public class BaseResponse {
    private String protocolVersion;
    private long ttl;

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }
}
