/*
 * Request payload with the same shape as ApplicationVersionInfo: one application version string
 * fixed at construction.
 */
package app.auth;

public class ApplicationVersionRequest implements RequestPayload {

    private String applicationVersion;

    public ApplicationVersionRequest(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
