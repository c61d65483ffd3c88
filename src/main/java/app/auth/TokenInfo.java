/*
 * Immutable value for one token: serial number, challenge, response, PIN hash and PIN length, all
 * strings set in the constructor and only read afterwards. TokenListPayload gathers these into one
 * request, combining the challenge-response pair with the PIN data for each token.
 */
package app.auth;

/**
 * to hold basic TokenInfo
 */
public class TokenInfo {

    private String serialNumber;
    private String challenge;
    private String response;
    private String pinHash;
    private String pinLength;

    public TokenInfo(String serialNumber, String challenge, String response, String pinHash, String pinLength) {
        this.serialNumber = serialNumber;
        this.challenge = challenge;
        this.response = response;
        this.pinHash = pinHash;
        this.pinLength = pinLength;
    }

    public String getPinHash() {
        return pinHash;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPinLength() {
        return pinLength;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getResponse() {
        return response;
    }
}
