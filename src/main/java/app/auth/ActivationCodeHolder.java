/*
 * Mutable holder for one activation code string, read and written through a getter and setter.
 */
package app.auth;

public class ActivationCodeHolder {
    protected String activationCode;

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String value) {
        this.activationCode = value;
    }
}
