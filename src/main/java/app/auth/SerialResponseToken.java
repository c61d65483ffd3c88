/*
 * Immutable request payload pairing a token serial number with one response string;
 * ChallengeResponseToken adds a challenge alongside these same two fields.
 */
package app.auth;

public class SerialResponseToken implements RequestPayload {

    private String serialNumber;
    private String response;

    public SerialResponseToken(String serialNumber, String response) {
        this.serialNumber = serialNumber;
        this.response = response;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getResponse() {
        return response;
    }
}
