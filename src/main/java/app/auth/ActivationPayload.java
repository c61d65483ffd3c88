/*
 * Request payload holding one activation code, set at construction and exposed only through its
 * getter.
 */
package app.auth;

public class ActivationPayload implements RequestPayload{

    private String activationCode;

    public ActivationPayload(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
