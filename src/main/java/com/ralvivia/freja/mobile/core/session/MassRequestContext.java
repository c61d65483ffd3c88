package com.ralvivia.freja.mobile.core.session;

import app.auth.MdsEndpoint;

/**
 * The endpoint of a request and, once a session is opened on it, the session id and key. A
 * context without a session serves the session-less calls (mass list, protocol, session opening).
 */
public class MassRequestContext {
    private final MdsEndpoint endpoint;
    private final String sessionId;
    private final byte[] key;
    /**
     * True once the context is handed out again for a later call.
     */
    private boolean reused;

    public MassRequestContext(MdsEndpoint endpoint) {
        this(endpoint, null, null);
    }

    public MassRequestContext(MdsEndpoint endpoint, String sessionId, byte[] key) {
        this.endpoint = endpoint;
        this.sessionId = sessionId;
        this.key = key;
    }

    public MdsEndpoint getEndpoint() {
        return endpoint;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the session key
     */
    public byte[] getKey() {
        return key;
    }

    public boolean isReused() {
        return reused;
    }

    public void setReused(boolean reused) {
        this.reused = reused;
    }
}
