/*
 * Immutable value for one token in a PIN change: a serial number, an old and a new response, a new
 * PIN hash and a new PIN length, all as strings set in the constructor. Here the length stays a
 * string, unlike the int in EncryptedPinChangeToken, and lists of these go into
 * PinChangeListPayload.
 */
package app.auth;

public class PinChangeToken {
    private String serialNumber;
    private String responseOld;
    private String responseNew;
    private String pinHashNew;
    private String pinLengthNew;

    public PinChangeToken(String serialNumber, String responseOld,
        String responseNew, String pinHashNew, String pinLengthNew) {
        this.serialNumber = serialNumber;
        this.responseOld = responseOld;
        this.responseNew = responseNew;
        this.pinHashNew = pinHashNew;
        this.pinLengthNew = pinLengthNew;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getResponseOld() {
        return responseOld;
    }

    public String getResponseNew() {
        return responseNew;
    }

    public String getPinHashNew() {
        return pinHashNew;
    }

    public String getPinLengthNew() {
        return pinLengthNew;
    }
}
