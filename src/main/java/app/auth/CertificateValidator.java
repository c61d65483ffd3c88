/*
 * Pins a server certificate: verifyChain accepts a presented chain only if at least one of its
 * certificates matches the certificate stored on the MdsEndpoint. loadCertificate parses the
 * stored PEM text once and caches it on the endpoint through setParsedCertificate, so later checks
 * reuse the parsed X509Certificate. A certificate matches only when its serial number, issuer
 * name, subject name and encoded public key are all equal.
 */
package app.auth;

import android.util.Base64;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertificateValidator {
    private static final String TAG = CertificateValidator.class.getSimpleName();

    private CertificateValidator() {
    }

    /**
     * Stops at the first matching certificate, and an empty array leaves isMatching false and so
     * throws. Each element is cast to X509Certificate, so any other certificate type raises
     * ClassCastException.
     */
    public static void verifyChain(MdsEndpoint server, Certificate[] certificates) throws FmcCodeException {
        boolean isMatching = false;
        for (Certificate cert : certificates) {
            isMatching = matchCertificate(server, (X509Certificate) cert);
            if (isMatching) {
                break;
            }
        }
        if (!isMatching) {
            throw new FmcCodeException(ErrorCode.ERROR_CERTIFICATE_VALIDATION_FAILED.getCode(), "Certification validation failed");
        }
    }

    /**
     * The serial numbers are compared first, and any mismatch returns false so verifyChain can
     * move on to the next certificate in the chain.
     */
    private static boolean matchCertificate(MdsEndpoint server, X509Certificate x509Certificate) throws FmcCodeException {
        try {
            X509Certificate localCert = loadCertificate(server);
            FmcLogManager.v(TAG, "checkCertificate local serialNumber: " + localCert.getSerialNumber() + ",  server serialNumber: " + x509Certificate.getSerialNumber());
            if (!x509Certificate.getSerialNumber().equals(localCert.getSerialNumber())) {
                return false;
            }
            // The guard keeps the long string of four DN names from being built when verbose
            // logging is off.
            if (FmcLogManager.isEnableLoggingVerbose()) {
                FmcLogManager.v(TAG, "checkCertificate local issuerDN: " + localCert.getIssuerDN().getName() + ",  server issuerDN: " + x509Certificate.getIssuerDN().getName() + " local subjectDN: " + localCert.getSubjectDN().getName() + ",  server subjectDN: " + x509Certificate.getSubjectDN().getName());
            }
            if (!x509Certificate.getIssuerDN().getName().equals(localCert.getIssuerDN().getName()) || !x509Certificate.getSubjectDN().getName().equals(localCert.getSubjectDN().getName())) {
                return false;
            }
            // The public keys are compared byte by byte, which ties the match to the key itself
            // rather than only to names and a serial number.
            if (!Arrays.equals(x509Certificate.getPublicKey().getEncoded(), localCert.getPublicKey().getEncoded())) {
                return false;
            }
            FmcLogManager.v(TAG, "checkCertificate, certificate OK");
            return true;
        } catch (CertificateException e) {
            // A certificate that cannot be parsed is reported as a server communication failure,
            // not as a validation failure.
            throw new FmcCodeException(ErrorCode.ERROR_SERVER_COMMUNICATION_FAILED.getCode(), "CertificateException: Invalid certificate", e);
        }
    }

    private static X509Certificate loadCertificate(MdsEndpoint server) throws CertificateException {

        // Parsing happens only while no parsed certificate is cached; when getCertificate returns
        // null, nothing is parsed and the cached value is returned as it is.
        if (server.getParsedCertificate() == null) {
            String encoded = server.getCertificate();
            if (encoded != null) {
                String pem = stripPemMarkers(encoded);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(pem, Base64.NO_PADDING));
                BufferedInputStream bis = new BufferedInputStream(byteArrayInputStream);
                try {
                    server.setParsedCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bis));
                } finally {
                    StreamUtils.closeQuietly(bis);
                    StreamUtils.closeQuietly(byteArrayInputStream);
                }
            }
        }
        return server.getParsedCertificate();
    }

    private static String stripPemMarkers(String encoded) {
        return encoded.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
    }
}
