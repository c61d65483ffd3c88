/*
 * Request payload carrying one udid string, fixed at construction.
 */
package app.auth;

public class UdidPayload implements RequestPayload{

    private String udid;

    public UdidPayload(String udid) {
        this.udid = udid;
    }

    public String getUdid() {
        return udid;
    }
}
