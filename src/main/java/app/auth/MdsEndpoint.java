/*
 * Holds an address with its pinned certificate texts and flow, all fixed at construction, plus a
 * parsed certificate that is set afterwards.
 */
package app.auth;

import java.security.cert.X509Certificate;

/**
 * A server address with the certificates pinned for it (Base64, empty or null when none) and the
 * flow it serves.
 */
public class MdsEndpoint {
    private final String url;
    private final String certificate;
    private final String secondCertificate;
    private final OperationCategory flow;
    /**
     * The only mutable field; it stays null until setParsedCertificate is called.
     */
    private X509Certificate parsedCertificate;

    public MdsEndpoint(String url) {
        // Leaves both certificates and the flow null, unlike ClientConfig.getMasses, which always
        // fills them.
        this(url, null, null, null);
    }

    public MdsEndpoint(String url, String certificate, String secondCertificate, OperationCategory flow) {
        this.url = url;
        this.certificate = certificate;
        this.secondCertificate = secondCertificate;
        this.flow = flow;
    }

    public String getUrl() {
        return url;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getSecondCertificate() {
        return secondCertificate;
    }

    public OperationCategory getFlow() {
        return flow;
    }

    public X509Certificate getParsedCertificate() {
        return parsedCertificate;
    }

    public void setParsedCertificate(X509Certificate parsedCertificate) {
        this.parsedCertificate = parsedCertificate;
    }
}
