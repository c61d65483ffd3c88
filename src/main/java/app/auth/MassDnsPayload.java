/*
 * Request payload carrying one massDnsName string, set in the constructor and read through its
 * getter.
 */
package app.auth;

public class MassDnsPayload implements RequestPayload{

    private String massDnsName;

    public MassDnsPayload(String massDnsName) {
        this.massDnsName = massDnsName;
    }

    public String getMassDnsName() {
        return massDnsName;
    }

}
