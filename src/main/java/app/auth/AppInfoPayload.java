/*
 * Request payload pairing an application version string with the dhParameters string; both are
 * fixed in the constructor and read only through the two getters.
 */
package app.auth;

public class AppInfoPayload implements RequestPayload{

    private String applicationVersion;
    private String dhParameters;

    public AppInfoPayload(String applicationVersion, String dhParameters) {
        this.applicationVersion = applicationVersion;
        this.dhParameters = dhParameters;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getDhParameters() {
        return dhParameters;
    }
}
