/*
 * Request payload carrying only a token serial number, fixed at construction.
 */
package app.auth;

public class SerialOnlyPayload implements RequestPayload {
    private String serialNumber;

    public SerialOnlyPayload(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
