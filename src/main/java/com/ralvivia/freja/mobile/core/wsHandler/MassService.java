/*
 * Fetches mass lists from a mass directory and runs the client side of token provisioning over
 * JSON POST requests, with the SessionManager singleton as the state shared between calls. A mass
 * list is built from configured masses, or fetched by client code or by DNS name, and is kept in
 * the session. Lookups try the endpoint from getMdsEndpoint2 first and fall back to getMdsEndpoint
 * on SSL or certificate errors, or on any exception that is not an FmcCodeException. Provisioning
 * then runs getActivationCode, getTokenParams and verifyOtp in that order, each reading what the
 * step before it stored in the session. verifyOtp derives and saves the tokens, then writes the
 * default token and the masses into the saved configuration.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.ActivationPayload;
import app.auth.ActivationCodeHolder;
import app.auth.CodePayload;
import app.auth.ClientConfig;
import app.auth.ConfigStorage;
import app.auth.CommonUtils;
import app.auth.CryptoFacade;
import app.auth.DefaultTokenConfig;
import app.auth.HttpMethod;
import app.auth.ErrorCode;
import app.auth.KeyType;
import app.auth.MassDnsPayload;
import app.auth.MassResponseList;
import app.auth.MdsEndpoint;
import app.auth.ObjectSerializer;
import app.auth.OcraUtils;
import app.auth.OperationCategory;
import app.auth.ServerStatusInfo;
import app.auth.SessionRequest;
import app.auth.TokenInfo;
import app.auth.TokenListPayload;
import app.auth.TokenParam;
import app.auth.TokenRecord;
import app.auth.Base64Util;
import app.auth.UdidPayload;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.MassEntryResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no instance state; all work goes through static methods and the session singleton.
 */
class MassService {

    private static final String logTag = MassService.class.getSimpleName();
    /**
     * Shared by every request of the package. It is filled only once, in the static initializer.
     */
    static final List<NameValuePair> jsonHeaders = new ArrayList<>();

    static {
        jsonHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));
    }

    /**
     * Resets the shared session before anything else. With a null client code no request is sent:
     * the configured masses are merged, provisioning first, into one MassResponseList under
     * GET_MASS_LIST_RESPONSE, so later steps read them the same way as a server response. A
     * non-null code is looked up on the directory, with fallback.
     */
    static void fetchMassList(String clientCode) throws FmcCodeException, FmcInternalException {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.reset();

        ClientConfig clientConfig = ConfigStorage.getConfiguration(false);
        if (clientCode == null) {
            FmcLogManager.v(logTag, "Client code is null, app expects that masses are hardcoded in fmcConfiguration.xml file.");
            // Either list being empty is enough to fail; for example, three provisioning masses
            // and zero transaction masses still throw.
            if (clientConfig.getProvisioningMasses().isEmpty() || clientConfig.getTransactionMasses().isEmpty()) {
                throw new FmcInternalException("There is no provisioning or transaction mass in fmcConfiguration.plist file. Please add it manually.");
            }
            else {
                MassResponseList massResponseList = new MassResponseList();
                massResponseList.setMassList(new ArrayList<>());
                massResponseList.getMassList().addAll(ObjectSerializer.toResponseEntries(OperationCategory.PROVISIONING, clientConfig.getProvisioningMasses()));
                massResponseList.getMassList().addAll(ObjectSerializer.toResponseEntries(OperationCategory.TRANSACTION, clientConfig.getTransactionMasses()));
                sessionManager.put(SessionKey.GET_MASS_LIST_RESPONSE, massResponseList);
            }
        } else {
            requestMassList(MassLookupType.CLIENT_CODE, clientConfig, sessionManager, clientCode);
        }
    }


    /**
     * Posts the client code as a CodePayload to the getMassList path of the given endpoint, with a
     * null session id and a null key.
     */
    private static MassResponseList requestMassListByClientCode(MdsEndpoint endpoint, String clientCode) throws FmcCodeException, FmcInternalException {
        MassRequestContext context = new MassRequestContext(endpoint);

        String url = endpoint.getUrl() + "/MassDirectoryService/rest/mobile/getMassList";

        FmcLogManager.i(logTag, "Sending request: " + url);


        CodePayload massRequest = new CodePayload(clientCode);

        return (MassResponseList) RequestSender.sendRequest(context, null, new SessionRequest(null, massRequest),
                url, HttpMethod.POST, jsonHeaders, MassResponseList.class);
    }

    /**
     * Unlike fetchMassList there is no local path here: the DNS name is always sent to the
     * directory, and the result lands in the session first.
     */
    static void fetchMassListForDnsName(String dnsName) throws FmcInternalException, FmcCodeException {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.reset();

        ClientConfig clientConfig = ConfigStorage.getConfiguration(false);
        requestMassList(MassLookupType.DNS_NAME, clientConfig, sessionManager, dnsName);

        // Configuration is read again after the request. A default token, which verifyOtp sets,
        // marks a provisioned client whose saved masses are refreshed here; otherwise the list
        // stays only in the session until verifyOtp uses it.
        ClientConfig config = ConfigStorage.getConfiguration(false);

        if (config.getDefaultToken() != null) {
            // already provisioned: store the received masses in config
            MassResponseList massList = (MassResponseList) sessionManager.get(SessionKey.GET_MASS_LIST_RESPONSE);
            // The editable copy from getConfiguration(true) is the one changed and saved, as in
            // verifyOtp.
            ClientConfig fmcConfig = ConfigStorage.getConfiguration(true);
            setMassesInConfig(massList.getMassList(), fmcConfig);
            ConfigStorage.saveConfiguration(fmcConfig);
        }
    }

    /**
     * Same request shape as the client-code lookup, but it sends a MassDnsPayload to the
     * getMassListForDnsName path.
     */
    private static MassResponseList requestMassListByDnsName(MdsEndpoint endpoint, String dnsName) throws FmcCodeException, FmcInternalException {
        MassRequestContext context = new MassRequestContext(endpoint);

        String url = endpoint.getUrl() + "/MassDirectoryService/rest/mobile/getMassListForDnsName";

        FmcLogManager.i(logTag, "Sending request: " + url);

        MassDnsPayload massRequest = new MassDnsPayload(dnsName);

        return (MassResponseList) RequestSender.sendRequest(context, null, new SessionRequest(null, massRequest), url,
                HttpMethod.POST, jsonHeaders, MassResponseList.class);
    }

    /**
     * Makes at most one fallback attempt, and any failure there propagates unchanged to the
     * caller.
     */
    private static void requestMassList(MassLookupType type, ClientConfig clientConfig, SessionManager sessionManager, String clientCodeOrDns) throws FmcInternalException, FmcCodeException {
        //primaryMdsEndpoint url
        MdsEndpoint primaryMdsEndpoint = new MdsEndpoint(clientConfig.getMdsEndpoint2());
        try {
            requestMassListFromEndpoint(type, sessionManager, primaryMdsEndpoint, clientCodeOrDns);
        } catch (Exception e) {
            // An FmcCodeException is rethrown unless its code is certificate validation failure or
            // SSL failure, so any other server error code ends the lookup without trying the
            // fallback. Every other exception type, including FmcInternalException, goes on to the
            // fallback.
            if (e instanceof FmcCodeException) {
                int code = ((FmcCodeException) e).getCode();
                if (code != ErrorCode.ERROR_CERTIFICATE_VALIDATION_FAILED.getCode()
                        && code != ErrorCode.ERROR_SSL_CANNOT_BE_ESTABLISHED.getCode()) {
                    throw e;
                }
            }
            FmcLogManager.e(logTag, "MDS: '" + primaryMdsEndpoint.getUrl() + "' is unavailable or there is some problem to connect to it", e);
            //ok to try fallback
            //fallbackMdsEndpoint url
            MdsEndpoint fallbackMdsEndpoint = new MdsEndpoint(clientConfig.getMdsEndpoint());
            requestMassListFromEndpoint(type, sessionManager, fallbackMdsEndpoint, clientCodeOrDns);
        }

        FmcLogManager.i(logTag, "received mass list");
    }

    /**
     * Dispatches on the lookup type and stores a non-null result under GET_MASS_LIST_RESPONSE,
     * replacing any earlier entry. A null response becomes an FmcInternalException, so a normal
     * return means the session entry is set.
     */
    private static void requestMassListFromEndpoint(MassLookupType type, SessionManager sessionManager,
                                                    MdsEndpoint mdsEndpoint, String clientCodeOrDns)
            throws FmcInternalException, FmcCodeException {
        MassResponseList response = null;
        if (type.equals(MassLookupType.CLIENT_CODE)) {
            response = requestMassListByClientCode(mdsEndpoint, clientCodeOrDns);
        } else if (type.equals(MassLookupType.DNS_NAME)) {
            response = requestMassListByDnsName(mdsEndpoint, clientCodeOrDns);
        }
        if (response != null) {
            sessionManager.put(SessionKey.GET_MASS_LIST_RESPONSE, response);
        } else {
            throw new FmcInternalException("Can get mass list only if provided clientCode or dnsName");
        }
    }


    /**
     * First provisioning step. The protocol placeholder in the path is replaced by the configured
     * protocol version value, so a value P gives the endpoint URL +
     * /Mass/rest/mobile/P/provisioning/getActivationCode. The device UDID is sent under the
     * context's session id and key.
     */
    static String getActivationCode(MassRequestContext context) throws FmcCodeException, FmcInternalException {
        SessionManager sessionManager = SessionManager.getInstance();
        MdsEndpoint mdsEndpoint = context.getEndpoint();


        final ClientConfig config = ConfigStorage.getConfiguration(false);
        String urlTemplate = "/Mass/rest/mobile/<MASS_PROTOCOL>/provisioning/";
        urlTemplate = urlTemplate.replace("<MASS_PROTOCOL>", config.getProtocolVersion().getValue());

        final String url = mdsEndpoint.getUrl() + urlTemplate + "getActivationCode";
        FmcLogManager.i(logTag, "Sending request: " + url);

        final String udid = config.getUdid();
        UdidPayload udidPayload = new UdidPayload(udid);


        ActivationCodeHolder resp = (ActivationCodeHolder) RequestSender.sendRequest(context, context.getKey(),
                new SessionRequest(context.getSessionId(), udidPayload), url, HttpMethod.POST, jsonHeaders, ActivationCodeHolder.class);

        FmcLogManager.i(logTag, "received activation code");
        // The whole response is kept, not just the code, because getTokenParams reads it back from
        // the session.
        sessionManager.put(SessionKey.GET_ACTIVATION_CODE_RESPONSE, resp);

        return resp.getActivationCode();
    }

    /**
     * Second step. It needs getActivationCode to have run on the same session; otherwise the
     * stored response is null and reading its code fails. It returns either the pin policy or the
     * raw polling response, so callers must check the type of the result.
     */
    static Object getTokenParams(MassRequestContext context) throws FmcCodeException, FmcInternalException {
        SessionManager sessionManager = SessionManager.getInstance();
        MdsEndpoint mdsEndpoint = context.getEndpoint();


        final ClientConfig config = ConfigStorage.getConfiguration(false);
        String urlTemplate = "/Mass/rest/mobile/<MASS_PROTOCOL>/provisioning/";
        urlTemplate = urlTemplate.replace("<MASS_PROTOCOL>", config.getProtocolVersion().getValue());
        final String url = mdsEndpoint.getUrl() + urlTemplate + "getTokenParams";
        FmcLogManager.i(logTag, "Sending request: " + url);


        String sessionId = context.getSessionId();
        byte[] sessionKey = context.getKey();
        ActivationCodeHolder provisionResponse = (ActivationCodeHolder) sessionManager.get(SessionKey.GET_ACTIVATION_CODE_RESPONSE);

        ActivationPayload activationPayload = new ActivationPayload(provisionResponse.getActivationCode());
        SessionRequest providedActivationRequest = new SessionRequest(sessionId, activationPayload);

        Object resp = RequestSender.sendRequest(context, sessionKey, providedActivationRequest,
                url, HttpMethod.POST, jsonHeaders, ServerStatusInfo.class);

        // Only a ServerStatusInfo is stored, under GET_TOKEN_PARAMETERS_RESPONSE, where
        // buildVerifyOtpRequest and verifyOtp read it; a polling response is returned without
        // being stored.
        if (resp instanceof ServerStatusInfo) {
            FmcLogManager.i(logTag, "received pin policy");
            ServerStatusInfo pinPolicyResponse = (ServerStatusInfo) resp;
            sessionManager.put(SessionKey.GET_TOKEN_PARAMETERS_RESPONSE, pinPolicyResponse);
            return pinPolicyResponse.getPinPolicy();
        } else {

            // Any result that is not a ServerStatusInfo is cast to FmcPollingResponse, so another
            // response type would raise ClassCastException here.
            FmcPollingResponse pollingResponse = (FmcPollingResponse) resp;
            FmcLogManager.i(logTag, "polling response " + pollingResponse.getTimeout() + " millsec");

            return resp;
        }
    }

    /**
     * Final step. It requires both GET_TOKEN_PARAMETERS_RESPONSE and GET_MASS_LIST_RESPONSE in the
     * session. serverKey is the HMAC key applied to each token's serial number.
     */
    static void verifyOtp(MassRequestContext context, byte[] serverKey) throws FmcCodeException, FmcInternalException {
        final ClientConfig config = ConfigStorage.getConfiguration(false);
        SessionManager sessionManager = SessionManager.getInstance();
        MdsEndpoint mdsEndpoint = context.getEndpoint();


        String urlTemplate = "/Mass/rest/mobile/<MASS_PROTOCOL>/provisioning/";
        urlTemplate = urlTemplate.replace("<MASS_PROTOCOL>", config.getProtocolVersion().getValue());
        final String url = mdsEndpoint.getUrl() + urlTemplate + "verifyOTP";
        FmcLogManager.i(logTag, "Sending request: " + url);

        String sessionId = context.getSessionId();
        byte[] sessionKey = context.getKey();

        // Output list filled by buildVerifyOtpRequest with one TokenRecord per server token
        // parameter, in server order.
        List<TokenRecord> tokens = new ArrayList<TokenRecord>();
        TokenListPayload jsonData = buildVerifyOtpRequest(serverKey, tokens, context);

        SessionRequest sessionRequest = new SessionRequest(sessionId, jsonData);

        Object resp = RequestSender.sendRequest(context, sessionKey, sessionRequest,
                url, HttpMethod.POST, jsonHeaders, DefaultTokenConfig.class);

        DefaultTokenConfig data = (DefaultTokenConfig) resp;
        //store tokens
        for (TokenRecord token : tokens) {
            ConfigStorage.saveToken(token);
        }
        //insert defaultToken and Masses in config
        ClientConfig fmcConfig = ConfigStorage.getConfiguration(true);
        fmcConfig.setDefaultToken(data.getDefaultTokenUsage());
        MassResponseList massList = (MassResponseList) sessionManager.get(SessionKey.GET_MASS_LIST_RESPONSE);
        setMassesInConfig(massList.getMassList(), fmcConfig);
        ConfigStorage.saveConfiguration(fmcConfig);
        // The mass list leaves the session only after the configuration holding it has been saved.
        sessionManager.remove(SessionKey.GET_MASS_LIST_RESPONSE);

        // remove returns the stored parameters and drops them from the session; each token's
        // encrypted key is then cleared on the removed object.
        ServerStatusInfo tokenParametersResponse = (ServerStatusInfo) sessionManager.remove(SessionKey.GET_TOKEN_PARAMETERS_RESPONSE);
        for (int i = 0; i < tokenParametersResponse.getTokenList().size(); i++) {
            TokenParam tokenParam = tokenParametersResponse.getTokenList().get(i);
            tokenParam.setKey(null);
            tokenParam = null;
        }
        tokenParametersResponse = null;
        FmcLogManager.i(logTag, "provisioning verified");
    }

    /**
     * For each server token parameter, HMAC-SHA256 of the serial number under serverKey gives
     * serialHmacKey. With the session key, that value unwraps the Base64 token key, and it also
     * feeds the initial OCRA value, the time-based code and the pin hash.
     */
    private static TokenListPayload buildVerifyOtpRequest(byte[] serverKey, List<TokenRecord> tokens,
                                                          MassRequestContext context) throws FmcInternalException {
        SessionManager sessionManager = SessionManager.getInstance();
        byte[] sessionKey = context.getKey();
        byte[] serialHmacKey = null;
        // If any token fails, the exception propagates, and records already added to tokens are
        // never saved by verifyOtp.
        try {
            ServerStatusInfo tokenParametersResponse = (ServerStatusInfo) sessionManager.get(SessionKey.GET_TOKEN_PARAMETERS_RESPONSE);
            List<TokenInfo> tokensList = new ArrayList<TokenInfo>(tokenParametersResponse.getTokenList().size());
            for (TokenParam serverTokenParam : tokenParametersResponse.getTokenList()) {
                //hmac authKey
                serialHmacKey = CommonUtils.hmacSha256(serverTokenParam.getSerialNumber(), serverKey);

                //authKey of each token
                byte[] tokenAuthKey = CryptoFacade.decryptWithKeyWrap(sessionKey, Base64Util.decode(serverTokenParam.getKey()),
                        serialHmacKey, KeyType.AES_256);

                //ocra of each token

                String initialOcra = OcraUtils.computeIcv(tokenAuthKey,
                        serverTokenParam.getOcraSuite(), serialHmacKey);

                FmcTokenUsageEnum fmcTokenUsageEnum = FmcTokenUsageEnum.getUsage4String(serverTokenParam.getUsage());
                TokenRecord token = new TokenRecord(serverTokenParam.getSerialNumber(),
                        fmcTokenUsageEnum, serverTokenParam.getOcraSuite(),
                        tokenAuthKey, initialOcra);

                // OFFLINE tokens use the device clock; every other usage uses the server time
                // carried in the token parameters response.
                long adjustedTime;
                if (FmcTokenUsageEnum.OFFLINE == token.getUsage()) {
                    adjustedTime = System.currentTimeMillis();
                    FmcLogManager.d(logTag, "OFFLINE time: " + adjustedTime);
                } else {
                    adjustedTime = tokenParametersResponse.getServerTime().getCurrentServerTimeInMillsec();
                    FmcLogManager.d(logTag, "ONLINE adjusted server time: " + adjustedTime);
                }
                // The time-based code always uses DEFAULT_SUITE as its question, not the token's own OCRA suite.
                String tc = OcraUtils.generate(token, OcraUtils.DEFAULT_SUITE, adjustedTime, serialHmacKey, true);

                String pinHash = CryptoFacade.decryptToString(sessionKey, serialHmacKey, KeyType.AES_256);

                // Sent as the decimal byte length of the server key; a 32-byte key, for example,
                // gives "32".
                String hmacKeyLength = Integer.toString(serverKey.length);

                tokensList.add(new TokenInfo(serverTokenParam.getSerialNumber(), OcraUtils.DEFAULT_SUITE, tc,
                        pinHash, hmacKeyLength));

                // tokens and tokensList grow together, so the i-th TokenRecord matches the i-th
                // TokenInfo.
                tokens.add(token);
                //wipe serialHmacKey
                CommonUtils.wipe(serialHmacKey);
            }
            return new TokenListPayload(tokensList);
        } finally {
            // Wipes the last derived key again, and also the current one when a step in the loop
            // throws before the per-iteration wipe.
            CommonUtils.wipe(serialHmacKey);
        }
    }

    /**
     * Splits one response list into provisioning and transaction masses by category and replaces
     * both lists in the given configuration; the caller is left to save it.
     */
    private static void setMassesInConfig(List<MassEntryResponse> massList, ClientConfig fmcConfig)
            throws FmcInternalException {
        fmcConfig.setProvisioningMasses(ObjectSerializer.toMassList(OperationCategory.PROVISIONING, massList));
        fmcConfig.setTransactionMasses(ObjectSerializer.toMassList(OperationCategory.TRANSACTION, massList));
    }

    /**
     * Selects which directory path and payload requestMassListFromEndpoint uses for the lookup.
     */
    private enum MassLookupType {
        CLIENT_CODE, DNS_NAME
    }
}
