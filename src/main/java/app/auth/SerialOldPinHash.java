/*
 * Mutable bean pairing a token serial number with an encrypted old PIN hash. Both start null and
 * are filled through setters, and TokenItemList holds lists of these.
 */
package app.auth;

public class SerialOldPinHash {

    /**
     * Token serial number
     */
    private String serialNumber;

    /**
     * Encrypted old PIN hash
     */
    private String oldPinHashEncrypted;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOldPinHashEncrypted() {
        return oldPinHashEncrypted;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setOldPinHashEncrypted(String oldPinHashEncrypted) {
        this.oldPinHashEncrypted = oldPinHashEncrypted;
    }
}
