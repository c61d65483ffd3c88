/*
 * Immutable request payload pairing a token serial number with a challenge and its response, all
 * as strings. It implements RequestPayload itself, so it can be sent alone or gathered into a
 * ChallengeResponseListPayload.
 */
package app.auth;

public class ChallengeResponseToken implements RequestPayload {

    private String serialNumber;
    private String challenge;
    private String response;

    public ChallengeResponseToken(String serialNumber, String challenge, String response) {
        this.serialNumber = serialNumber;
        this.challenge = challenge;
        this.response = response;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getResponse() {
        return response;
    }

}
