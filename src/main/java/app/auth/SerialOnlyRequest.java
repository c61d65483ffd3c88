/*
 * Request payload identical in shape to SerialOnlyPayload: one serial number string, set once.
 */
package app.auth;

public class SerialOnlyRequest implements RequestPayload {

    private String serialNumber;

    public SerialOnlyRequest(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
