package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.AppInfoPayload;
import app.auth.Base64Util;
import app.auth.ClientConfig;
import app.auth.CommonUtils;
import app.auth.ConfigStorage;
import app.auth.CryptoException;
import app.auth.CryptoUtilsFactory;
import app.auth.ErrorCode;
import app.auth.HttpMethod;
import app.auth.KeyExchange;
import app.auth.MdsEndpoint;
import app.auth.ObjectSerializer;
import app.auth.OperationCategory;
import app.auth.ProtocolPayload;
import app.auth.ProtocolVersion;
import app.auth.SessionRequest;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.BaseResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.InfoResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the protocol handlers: protocol version negotiation, the mass sessions (opened with a
 * Diffie-Hellman exchange) and the retry rules after a server error.
 */
public abstract class NotificationPath implements FmcIWSHandler {

    private static final String TAG = NotificationPath.class.getSimpleName();

    private static final String PROTOCOL_PATH = "/Mass/rest/mobile/getProtocolVersion";
    private static final String SESSION_PATH = "/Mass/rest/mobile/<MASS_PROTOCOL>/initSession";

    /**
     * Further attempts on one endpoint after a timeout or an expired session.
     */
    private static final int MAX_MASS_RETRIES = 2;

    /**
     * Negotiates the protocol version unless the stored one still holds.
     */
    public void initialize(List<MdsEndpoint> provisioningMasses, List<MdsEndpoint> transactionMasses) throws FmcCodeException, FmcInternalException {
        if (ConfigStorage.getConfiguration(false).getProtocolTtl() > System.currentTimeMillis()) {
            FmcLogManager.d(TAG, "protocol version still valid");
            return;
        }
        resolveProtocolVersion(provisioningMasses, transactionMasses);
    }

    /**
     * Offers every known version to the masses in turn; the first answer is stored with the time
     * until which it holds. Error 1029 (no common version) ends the search at once; otherwise the
     * last failure is thrown when no mass answers.
     */
    protected void resolveProtocolVersion(List<MdsEndpoint> provisioningMasses, List<MdsEndpoint> transactionMasses) throws FmcCodeException, FmcInternalException {
        List<String> versions = new ArrayList<>();
        for (ProtocolVersion version : ProtocolVersion.values()) {
            versions.add(version.getValue());
        }
        Exception lastException = null;
        for (MdsEndpoint mass : CommonUtils.merge(provisioningMasses, transactionMasses)) {
            try {
                BaseResponse response = (BaseResponse) RequestSender.sendRequest(new MassRequestContext(mass), null,
                        new SessionRequest(null, new ProtocolPayload(versions)), mass.getUrl() + PROTOCOL_PATH,
                        HttpMethod.POST, MassService.jsonHeaders, BaseResponse.class);
                ProtocolVersion version = ProtocolVersion.fromValue(response.getProtocolVersion());
                if (version == null) {
                    throw new FmcInternalException("Unknown protocol version: " + response.getProtocolVersion());
                }
                ClientConfig config = ConfigStorage.getConfiguration(true);
                config.setProtocolVersion(version);
                config.setProtocolTtl(System.currentTimeMillis() + response.getTtl());
                ConfigStorage.saveConfiguration(config);
                FmcLogManager.i(TAG, "protocol version: " + version.getValue());
                return;
            } catch (FmcCodeException e) {
                if (e.getCode() == ErrorCode.MASS_ERROR_1029_SERVER_DOES_NOT_SUPPORT_ANY_MOBILE_PROTOCOL.getCode()) {
                    throw e;
                }
                lastException = e;
            } catch (FmcInternalException e) {
                lastException = e;
            }
        }
        if (lastException instanceof FmcCodeException) {
            throw (FmcCodeException) lastException;
        } else if (lastException != null) {
            throw (FmcInternalException) lastException;
        }
    }

    /**
     * Opens a new session on the endpoint and makes it the active one: the server answers the
     * public key with its own, a session id and the session key combined with the shared secret.
     */
    protected MassRequestContext openMassSession(OperationCategory category, MdsEndpoint endpoint) throws FmcCodeException, FmcInternalException {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.remove(SessionKey.ACTIVE_SESSION);
        ClientConfig config = ConfigStorage.getConfiguration(false);
        String url = endpoint.getUrl() + SESSION_PATH.replace("<MASS_PROTOCOL>", config.getProtocolVersion().getValue());
        FmcLogManager.i(TAG, "Opening " + category + " session: " + url);
        try {
            KeyExchange keyExchange = CryptoUtilsFactory.create().createKeyExchange();
            AppInfoPayload appInfo = new AppInfoPayload(config.getApplicationVersion(), Base64Util.encode(keyExchange.generatePublicKey()));
            InfoResponse response = (InfoResponse) RequestSender.sendRequest(new MassRequestContext(endpoint), null,
                    new SessionRequest(null, appInfo), url, HttpMethod.POST, MassService.jsonHeaders, InfoResponse.class);
            byte[] sessionKey = keyExchange.encryptWithSharedSecret(Base64Util.decode(response.getPublicKey()),
                    Base64Util.decode(response.getKeyData()));
            MassRequestContext context = new MassRequestContext(endpoint, response.getSessionId(), sessionKey);
            sessionManager.put(SessionKey.ACTIVE_SESSION, context);
            return context;
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * The active session, or a new one on a mass of the category's flow. Provisioning opens none
     * (getActivationCode does), so with no active session it gives null to the caller's state check.
     */
    protected MassRequestContext getMassSession(OperationCategory category) throws FmcCodeException, FmcInternalException {
        MassRequestContext active = (MassRequestContext) SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION);
        if (active != null) {
            active.setReused(true);
            return active;
        }
        return category == OperationCategory.PROVISIONING ? null
                : openMassSession(category, ObjectSerializer.getMassForFlow(category));
    }

    /**
     * Returns when another attempt on the same endpoint may follow (a timeout or an expired
     * session, at most MAX_MASS_RETRIES times); otherwise throws the exception.
     */
    protected void handleMassException(FmcCodeException e, int attempt) throws FmcCodeException {
        boolean retryable = e.getCode() == ErrorCode.ERROR_CONNECTION_TIMEOUT.getCode()
                || e.getCode() == ErrorCode.MASS_ERROR_1002_SESSION_NOT_FOUND.getCode();
        if (!retryable || attempt >= MAX_MASS_RETRIES) {
            throw e;
        }
        FmcLogManager.w(TAG, "retrying after error " + e.getCode(), e);
    }

    /**
     * Returns when the server no longer knows a session that was reused from an earlier call: the
     * session is dropped so that the retry opens a new one. Any other error, or the same error on
     * a new session, is thrown.
     */
    protected void handleSessionException(FmcCodeException e) throws FmcCodeException {
        SessionManager sessionManager = SessionManager.getInstance();
        MassRequestContext active = (MassRequestContext) sessionManager.get(SessionKey.ACTIVE_SESSION);
        if (e.getCode() != ErrorCode.MASS_ERROR_1002_SESSION_NOT_FOUND.getCode() || active == null || !active.isReused()) {
            throw e;
        }
        FmcLogManager.w(TAG, "session expired, opening a new one", e);
        sessionManager.remove(SessionKey.ACTIVE_SESSION);
    }

    @Override
    public void getMassListForDnsName(String dnsName) throws FmcCodeException, FmcInternalException {
        MassService.fetchMassListForDnsName(dnsName);
    }
}
