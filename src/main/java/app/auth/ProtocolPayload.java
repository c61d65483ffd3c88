/*
 * Request payload holding a list of protocol version strings; the getter returns the same list
 * object the constructor received.
 */
package app.auth;

import java.util.List;

public class ProtocolPayload implements RequestPayload{

    private List<String> protocolVersions;

    public ProtocolPayload(List<String> protocolVersions) {
        this.protocolVersions = protocolVersions;
    }

    public List<String> getProtocolVersions() {
        return protocolVersions;
    }
}
