/*
 * Every call opens and closes its own connection, so calls share no state: the context's endpoint
 * decides whether the pinned trust check replaces the default one, and the same key is used to
 * write the POST body and to read a 200 or 202 answer.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.CertificateValidator;
import app.auth.ClientConfig;
import app.auth.ConfigStorage;
import app.auth.ErrorCode;
import app.auth.HttpMethod;
import app.auth.MdsEndpoint;
import app.auth.ObjectSerializer;
import app.auth.SessionRequest;
import app.auth.StreamUtils;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.StatusResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;

/**
 * The REST client of the MDS and mass calls. A 200 answer is decoded as the requested type (with
 * the session key when one is given), a 202 answer as an FmcPollingResponse, and any other answer
 * as the server's error code, thrown as FmcCodeException. Transport failures are thrown with the
 * ErrorCode codes.
 */
class RequestSender {

    private static final String TAG = RequestSender.class.getSimpleName();

    /**
     * The context supplies only the endpoint, for pinning. The session key comes separately in
     * key, and NotificationPath passes null for its protocol and session-opening calls.
     */
    static Object sendRequest(MassRequestContext context, byte[] key, SessionRequest request, String url, HttpMethod method,
                              List<NameValuePair> headers, Class<?> type) throws FmcCodeException, FmcInternalException {
        ClientConfig config = ConfigStorage.getConfiguration(false);
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            MdsEndpoint endpoint = context.getEndpoint();
            // A pinned endpoint is trusted through its certificate instead of the system's CAs.
            if (connection instanceof HttpsURLConnection && endpoint.getCertificate() != null && !endpoint.getCertificate().isEmpty()) {
                pinCertificate((HttpsURLConnection) connection, endpoint);
            }
            // The configured timeouts are narrowed to int milliseconds. An expired one surfaces as
            // SocketTimeoutException, which becomes ERROR_CONNECTION_TIMEOUT, a code that
            // handleMassException lets the caller retry.
            connection.setConnectTimeout((int) config.getConnectionTimeout());
            connection.setReadTimeout((int) config.getReadTimeout());
            connection.setRequestMethod(method.name());
            for (NameValuePair header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (HttpMethod.POST == method) {
                connection.setDoOutput(true);
                // Only POST sends a body. The stream is closed before getResponseCode so the
                // request is complete, and finally closes it again quietly if serialize fails.
                out = connection.getOutputStream();
                ObjectSerializer.serialize(key, out, request);
                out.close();
            }
            int status = connection.getResponseCode();
            FmcLogManager.d(TAG, "HTTP " + status + " from " + url);
            in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = in == null ? new byte[0] : ObjectSerializer.readStream(in).toByteArray();
            // A status below 400 that is neither 200 nor 202, such as 204, is read from the input
            // stream but still ends in toCodeException.
            if (status == HttpURLConnection.HTTP_OK) {
                return ObjectSerializer.deserialize(key, new ByteArrayInputStream(body), type);
            } else if (status == HttpURLConnection.HTTP_ACCEPTED) {
                // A 202 is decoded as FmcPollingResponse whatever type was asked for, so callers
                // must check the class of the result.
                return ObjectSerializer.deserialize(key, new ByteArrayInputStream(body), FmcPollingResponse.class);
            }
            throw toCodeException(status, body);
        } catch (SocketTimeoutException e) {
            // These three catches must stay before the IOException one, since all three types are
            // IOExceptions and would otherwise get the generic code.
            throw new FmcCodeException(ErrorCode.ERROR_CONNECTION_TIMEOUT.getCode(), "Timeout: " + url, e);
        } catch (ConnectException e) {
            throw new FmcCodeException(ErrorCode.ERROR_CONNECTION_FAILED.getCode(), "Cannot connect: " + url, e);
        } catch (SSLException e) {
            // A failed pinned check arrives as the validator's FmcCodeException, wrapped in the
            // handshake's SSLException. Rethrowing it keeps the validator's own code.
            FmcCodeException certificateError = findCodeException(e);
            if (certificateError != null) {
                throw certificateError;
            }
            throw new FmcCodeException(ErrorCode.ERROR_SSL_CANNOT_BE_ESTABLISHED.getCode(), "SSL failed: " + url, e);
        } catch (IOException | GeneralSecurityException e) {
            // GeneralSecurityException here comes from building the pinning SSLContext.
            throw new FmcCodeException(ErrorCode.ERROR_SERVER_COMMUNICATION_FAILED.getCode(), "Request failed: " + url, e);
        } finally {
            // This runs on every path. The answer was already copied into body and decoded, so
            // closing cannot affect the returned object.
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
            StreamUtils.disconnect(connection);
        }
    }

    /**
     * An error answer carries the server's code; one that cannot be read is a communication
     * failure.
     */
    private static FmcCodeException toCodeException(int status, byte[] body) {
        try {
            // The error body is always decoded with a null key, whatever key the request used.
            StatusResponse error = ObjectSerializer.deserialize(null, new ByteArrayInputStream(body), StatusResponse.class);
            return new FmcCodeException(error.getCode(), error.getMessage());
        } catch (FmcInternalException e) {
            // A body that does not decode gives the communication-failure code, with the status as
            // the message, e.g. "HTTP 500".
            return new FmcCodeException(ErrorCode.ERROR_SERVER_COMMUNICATION_FAILED.getCode(), "HTTP " + status, e);
        }
    }

    /**
     * The certificate check of a pinned endpoint fails inside the handshake; its FmcCodeException
     * is found among the causes.
     */
    private static FmcCodeException findCodeException(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof FmcCodeException) {
                return (FmcCodeException) cause;
            }
        }
        return null;
    }

    private static void pinCertificate(HttpsURLConnection connection, final MdsEndpoint endpoint) throws GeneralSecurityException {
        TrustManager pinning = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("client certificates are not trusted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Only CertificateException may leave this method, so the validator's
                    // FmcCodeException is wrapped, and findCodeException unwraps it later.
                    CertificateValidator.verifyChain(endpoint, chain);
                } catch (FmcCodeException e) {
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered. The factory applies to
        // this connection alone.
        sslContext.init(null, new TrustManager[]{pinning}, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
    }
}
