package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

/**
 * Answer to the session opening: the session id, the server's Diffie-Hellman public key and the
 * session key combined with the shared secret, both in Base64.
 */
public class InfoResponse {
    private String sessionId;
    private String publicKey;
    private String keyData;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }
}
