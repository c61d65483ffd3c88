/*
 * Immutable request payload carrying one application version string, which is set once in the
 * constructor and only read afterwards.
 */
package app.auth;

public class ApplicationVersionInfo implements RequestPayload {

    private String applicationVersion;

    public ApplicationVersionInfo(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
