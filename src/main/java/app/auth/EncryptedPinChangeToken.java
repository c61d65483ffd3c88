/*
 * Immutable value for one token in a PIN change: its serial number, one encrypted string and the
 * new PIN length. PinChangeTokenListPayload gathers these; here the length is an int, while
 * PinChangeToken keeps it as a string.
 */
package app.auth;

public class EncryptedPinChangeToken {
    private String serialNumber;
    private String encryptedRpcHashAndnewPinHash;
    private int newPinLength;

    public EncryptedPinChangeToken(String serialNumber,
        String encryptedRpcHashAndnewPinHash,
        int newPinLength) {
        this.serialNumber = serialNumber;
        this.encryptedRpcHashAndnewPinHash = encryptedRpcHashAndnewPinHash;
        this.newPinLength = newPinLength;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEncryptedRpcHashAndnewPinHash() {
        return encryptedRpcHashAndnewPinHash;
    }

    public int getNewPinLength() {
        return newPinLength;
    }
}
