package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.PinChangeListPayload;
import app.auth.PinChangeToken;
import app.auth.ApplicationVersionInfo;
import app.auth.ApplicationVersionRequest;
import app.auth.PinChangeTokenListPayload;
import app.auth.EncryptedPinChangeToken;
import app.auth.ChallengeResponseListPayload;
import app.auth.ChallengeResponseToken;
import app.auth.PinPolicyServerTime;
import app.auth.ResetPinPolicyServerTime;
import app.auth.TokenItemList;
import app.auth.SerialOldPinHash;
import app.auth.ConfigStorage;
import app.auth.ClientConfig;
import app.auth.MdsEndpoint;
import app.auth.TokenRecord;
import app.auth.CryptoFacade;
import app.auth.OcraUtils;
import app.auth.Base64Util;
import app.auth.CommonUtils;
import app.auth.SessionRequest;
import app.auth.HttpMethod;
import app.auth.KeyType;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.TransactionStatusResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <code>PinRequests</code> contains methods that do all the rest calls that pertain to changing or resetting a code. 
 * 
 */
class PinRequests {

	/** Logging tag */
	private static final String logTag = PinRequests.class.getSimpleName();

	/**
	 * Initialize a change pin process by retrieving the pin policy for the user
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current request
	 * @return pin policy for the user
	 * @throws FmcCodeException
	 *             thrown if error is returned by the mass server in response to request
	 * @throws FmcInternalException
	 *             if unexpected errors occurred
	 */
	static FmcPinPolicy initChangePinPolicy(MassRequestContext requestSession) throws FmcCodeException, FmcInternalException {
		SessionManager sessionManager = SessionManager.getInstance();

		MdsEndpoint mds = requestSession.getEndpoint();

		ClientConfig conf = ConfigStorage.getConfiguration(false);

		String reqUrl = "/Mass/rest/mobile/<MASS_PROTOCOL>/";

		// The request URL is the MDS base URL plus "/Mass/rest/mobile/", the protocol name, "/"
		// and the endpoint. For a protocol name "p" this gives <mds
		// url>/Mass/rest/mobile/p/initChangePin.
		reqUrl = mds.getUrl() + reqUrl.replace("<MASS_PROTOCOL>", conf.getProtocolVersion().getValue());
		reqUrl += "initChangePin";

		FmcLogManager.i(logTag, "Sending request: " + reqUrl);

		ApplicationVersionInfo version = new ApplicationVersionInfo(conf.getApplicationVersion());

		String sessionId = requestSession.getSessionId();

		// Send the initChangePin request
		PinPolicyServerTime initChangePinResponse = (PinPolicyServerTime) RequestSender.sendRequest(requestSession, requestSession.getKey(),
				new SessionRequest(sessionId, version), reqUrl, HttpMethod.POST, MassService.jsonHeaders, PinPolicyServerTime.class);

		// Keep the response in the session because changePin later reads its server time to build
		// the online token's OCRA responses. This call must therefore come before changePin.
		sessionManager.put(SessionKey.INIT_CHANGE_PIN_RESPONSE, initChangePinResponse);

		FmcLogManager.i(logTag, "received pin policy");

		return initChangePinResponse.getPinPolicy();
	}

	/**
	 * Gracefully changes a Pin
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current session
	 * @param verifiedOldPin
	 *            hash of the old pin
	 * @param newPin
	 *            hashed newPin
	 * @throws FmcCodeException
	 *             thrown if error is returned by the mass server in response to request
	 * @throws FmcInternalException
	 *             if unexpected errors occurred
	 */
	static void changePin(MassRequestContext requestSession, byte[] verifiedOldPin, byte[] newPin) throws FmcCodeException, FmcInternalException {
		MdsEndpoint mds = requestSession.getEndpoint();

		ClientConfig conf = ConfigStorage.getConfiguration(false);

		String reqUrl = "/Mass/rest/mobile/<MASS_PROTOCOL>/";

		reqUrl = mds.getUrl() + reqUrl.replace("<MASS_PROTOCOL>", conf.getProtocolVersion().getValue());
		reqUrl += "changePin";

		FmcLogManager.i(logTag, "Sending request: " + reqUrl);

		// build tokens for request payload
		TokenRecord onlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true);
		TokenRecord offlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, true);
		// This step re-encrypts the key of each non-null token record in memory under the new pin.
		// The records are written to storage only after the server call returns.
		PinChangeListPayload changePinPayload = buildChangePinTokens(requestSession, offlineToken, onlineToken, verifiedOldPin, newPin);

		String sessionId = requestSession.getSessionId();

		// Send the changePin request
		TransactionStatusResponse changePinResp = (TransactionStatusResponse) RequestSender.sendRequest(requestSession, requestSession.getKey(),
				new SessionRequest(sessionId, changePinPayload), reqUrl, HttpMethod.POST, MassService.jsonHeaders, TransactionStatusResponse.class);

		FmcLogManager.d(logTag, "change pin status: " + changePinResp.getStatus());

		// save offline and online tokens
		if (offlineToken != null) {
			ConfigStorage.saveToken(offlineToken);
		}

		if (onlineToken != null) {
			ConfigStorage.saveToken(onlineToken);
		}

		FmcLogManager.i(logTag, "pin changed");
	}

	/**
	 * Gets the policy needed to reset the Pin
	 * 
	 * @param massSession
	 *            {@link MassRequestContext} for current session
	 * @return pin policy for the user
	 * @throws FmcCodeException
	 *             thrown if error is returned by the mass server in response to request
	 * @throws FmcInternalException
	 *             if unexpected errors occurred
	 */
	static FmcPinPolicy getResetPinPolicy(MassRequestContext massSession) throws FmcCodeException, FmcInternalException {
		// The response stored below supplies the server time for the online token when
		// verifyResetPin runs. This call must therefore come before verifyResetPin.
		SessionManager sessionManager = SessionManager.getInstance();

		MdsEndpoint mds = massSession.getEndpoint();

		ClientConfig conf = ConfigStorage.getConfiguration(false);

		String reqUrl = "/Mass/rest/mobile/<MASS_PROTOCOL>/";

		reqUrl = mds.getUrl() + reqUrl.replace("<MASS_PROTOCOL>", conf.getProtocolVersion().getValue());
		reqUrl += "resetpin/getPinPolicy";

		FmcLogManager.i(logTag, "Sending request: " + reqUrl);

		ApplicationVersionRequest appVersion = new ApplicationVersionRequest(conf.getApplicationVersion());

		String sessionId = massSession.getSessionId();

		// Send the getResetPin request
		ResetPinPolicyServerTime getResetpinResponse = (ResetPinPolicyServerTime) RequestSender.sendRequest(massSession, massSession.getKey(),
				new SessionRequest(sessionId, appVersion), reqUrl, HttpMethod.POST, MassService.jsonHeaders, ResetPinPolicyServerTime.class);

		// store the response in session
		sessionManager.put(SessionKey.RESET_PIN__GET_PIN_POLICY_RESPONSE, getResetpinResponse);

		FmcLogManager.i(logTag, "received pin policy");

		return getResetpinResponse.getPinPolicy();

	}

	/**
	 * Initializes the reset Pin process
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current session
	 * @param rpc
	 *            the rpc
	 * @param newPin
	 *            the new pin
	 * @throws FmcCodeException
	 *             thrown if error is returned by the mass server in response to request
	 * @throws FmcInternalException
	 *             if unexpected errors occurred
	 */
	static void initResetPin(MassRequestContext requestSession, byte[] rpc, byte[] newPin) throws FmcCodeException, FmcInternalException {
		SessionManager sessionManager = SessionManager.getInstance();

		MdsEndpoint mds = requestSession.getEndpoint();

		ClientConfig conf = ConfigStorage.getConfiguration(false);

		String reqUrl = "/Mass/rest/mobile/<MASS_PROTOCOL>/";

		reqUrl = mds.getUrl() + reqUrl.replace("<MASS_PROTOCOL>", conf.getProtocolVersion().getValue());
		reqUrl += "resetpin/initResetPin";

		FmcLogManager.i(logTag, "Sending request: " + reqUrl);

		// build tokens for to be sent
		PinChangeTokenListPayload initResetPinPayload = buildInitResetTokens(requestSession, newPin, rpc);

		String sessionId = requestSession.getSessionId();

		// make the call
		TokenItemList initResetPinResponse = (TokenItemList) RequestSender.sendRequest(requestSession, requestSession.getKey(),
				new SessionRequest(sessionId, initResetPinPayload), reqUrl, HttpMethod.POST, MassService.jsonHeaders, TokenItemList.class);

		// store response and new pin
		sessionManager.put(SessionKey.RESET_PIN_INIT_RESPONSE, initResetPinResponse);
		// Both the init response and the new pin stay in the session for the verify step that
		// follows.
		sessionManager.put(SessionKey.NEW_PIN_DATA, newPin);

		FmcLogManager.i(logTag, "received pin policy");
	}

	/**
	 * Verifies the reset PIN by calling the verify reset pin mass end-point
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current session
	 * @param newPinHash
	 *            the new pin hash
	 * @throws FmcCodeException
	 *             thrown if error is returned by the mass server in response to request
	 * @throws FmcInternalException
	 *             if unexpected errors occurred
	 */
	static void verifyResetPin(MassRequestContext requestSession, byte[] newPinHash) throws FmcCodeException, FmcInternalException {
		SessionManager sessionManager = SessionManager.getInstance();

		MdsEndpoint mds = requestSession.getEndpoint();

		ClientConfig conf = ConfigStorage.getConfiguration(false);

		String reqUrl = "/Mass/rest/mobile/<MASS_PROTOCOL>/";

		reqUrl = mds.getUrl() + reqUrl.replace("<MASS_PROTOCOL>", conf.getProtocolVersion().getValue());
		reqUrl += "resetpin/verifyResetPin";

		FmcLogManager.i(logTag, "Sending request: " + reqUrl);

		// build token for request payload
		TokenRecord onlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true);
		TokenRecord offlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, true);
		// This step reads the responses that getResetPinPolicy and initResetPin stored earlier, so
		// both must have run first. It also re-keys the token records in memory.
		ChallengeResponseListPayload verifyResetPinPayload = buildVerifyResetTokens(offlineToken, onlineToken, sessionManager, newPinHash);

		String sessionId = requestSession.getSessionId();

		// Send the VerifyResetPin request
		TransactionStatusResponse verifyResetPinResponse = (TransactionStatusResponse) RequestSender.sendRequest(requestSession, requestSession.getKey(),
				new SessionRequest(sessionId, verifyResetPinPayload), reqUrl, HttpMethod.POST, MassService.jsonHeaders, TransactionStatusResponse.class);

		FmcLogManager.d(logTag, "reset pin status: " + verifyResetPinResponse.getStatus());

		// save offline and online tokens
		if (offlineToken != null) {
			// As in changePin, tokens are persisted only after the server call has returned.
			ConfigStorage.saveToken(offlineToken);
		}

		if (onlineToken != null) {
			ConfigStorage.saveToken(onlineToken);
		}

		FmcLogManager.i(logTag, "pin reset successfully");
	}

	/**
	 * Builds the token list from the tokens available in application for server
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current session
	 * @param newPin
	 *            the new pin to be changed to
	 * @param rpc
	 *            the rpc
	 * @return token list
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static PinChangeTokenListPayload buildInitResetTokens(MassRequestContext requestSession, byte[] newPin, byte[] rpc)
			throws FmcInternalException {
		TokenRecord onlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		TokenRecord offlineToken = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, false);

		List<EncryptedPinChangeToken> tokenList = new ArrayList<EncryptedPinChangeToken>();

		// The offline entry always comes before the online entry. With neither token present, an
		// empty list is still sent.
		if (offlineToken != null) {
			tokenList.add(buildPinTokenEntry(offlineToken, newPin, rpc));
			FmcLogManager.d(logTag, "Added offline token to token list");
		}

		if (onlineToken != null) {
			tokenList.add(buildPinTokenEntry(onlineToken, newPin, rpc));
			FmcLogManager.d(logTag, "Added online token to token list");
		}

		FmcLogManager.d(logTag, "Token list contains: " + tokenList.size() + " tokens");
		return new PinChangeTokenListPayload(tokenList);
	}

	/**
	 * Builds a single Pin token entry that will be submitted to the server.
	 * 
	 * @param tokenRecord
	 *            the tokenRecord object
	 * @param newPin
	 *            the new pin
	 * @param rpc
	 *            the rpc
	 * @return the token entry
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static EncryptedPinChangeToken buildPinTokenEntry(TokenRecord tokenRecord, final byte[] newPin, final byte[] rpc)
			throws FmcInternalException {
		// These values are declared outside the try block so that the finally block can wipe them
		// even when hashing or encryption throws.
		byte[] encRpc = null;
		byte[] encPin = null;
		byte[] hashes = null;

		try {
			// calculating rpc HMAC
			encRpc = CommonUtils.hmacSha256(tokenRecord.getSerialNumber(), rpc);

			if (FmcLogManager.isEnableLoggingDebug()) {
				FmcLogManager.d(logTag, "Rpc hash calculated");
			}

			// calculating the newPin HMAC
			encPin = CommonUtils.hmacSha256(tokenRecord.getSerialNumber(), newPin);

			if (FmcLogManager.isEnableLoggingDebug()) {
				FmcLogManager.d(logTag, "New pin hash calculated");
			}

			// Building the item to be sent in request
			hashes = CommonUtils.concat(encRpc, encPin);
			// The blob holds the rpc HMAC followed by the pin HMAC. Each HMAC-SHA256 is 32 bytes,
			// so 64 bytes are encrypted with the token key.
			String concatBase64 = CryptoFacade.encryptToString(tokenRecord.getKey(), hashes, KeyType.AES_256);

			FmcLogManager.d(logTag, "Rpc and Pin base64 is: " + concatBase64);

			// The offset carries newPin's length in bytes, not the length of either HMAC.
			int offset = newPin.length;

			return new EncryptedPinChangeToken(tokenRecord.getSerialNumber(), concatBase64, offset);
		} finally {
			CommonUtils.wipe(encRpc);
			CommonUtils.wipeAll(encPin, hashes);
		}
	}

	/**
	 * Builds the token list that will be submitted to the server from reset PIN.
	 * 
	 * @param offlineToken
	 *            offline token
	 * @param onlineToken
	 *            online token
	 * @param sessionManager
	 *            session holding the stored reset pin responses
	 * @param newPinHash
	 *            the new pin hash
	 * @return the verify token list
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static ChallengeResponseListPayload buildVerifyResetTokens(TokenRecord offlineToken, TokenRecord onlineToken, SessionManager sessionManager,
			final byte[] newPinHash) throws FmcInternalException {

		List<ChallengeResponseToken> tokenList = new ArrayList<ChallengeResponseToken>();

		// These session entries are written by initResetPin and getResetPinPolicy, so both calls
		// must precede this one.
		TokenItemList initResetResponse = (TokenItemList) sessionManager.get(SessionKey.RESET_PIN_INIT_RESPONSE);
		ResetPinPolicyServerTime getResetPolicyResponse = (ResetPinPolicyServerTime) sessionManager.get(SessionKey.RESET_PIN__GET_PIN_POLICY_RESPONSE);

		for (SerialOldPinHash serial : initResetResponse.getTokenList()) {

			// The serial prefix picks the local token: "MON" is online and "MOF" is offline.
			// Serials with any other prefix add no entry.
			if (serial.getSerialNumber().startsWith("MON")) { // online token
				// The online token uses the server time from the stored policy response. The
				// offline token uses the device clock.
				tokenList.add(buildResetPinTokenEntry(onlineToken, getResetPolicyResponse.getServerTime().getCurrentServerTimeInMillsec(), newPinHash,
						Base64Util.decode(serial.getOldPinHashEncrypted())));

				FmcLogManager.d(logTag, "Added online token to resetPin list");
			} else if (serial.getSerialNumber().startsWith("MOF")) { // offline token
				tokenList.add(buildResetPinTokenEntry(offlineToken, Calendar.getInstance().getTimeInMillis(), newPinHash,
						Base64Util.decode(serial.getOldPinHashEncrypted())));

				FmcLogManager.d(logTag, "Added offline token to resetPin list");
			}

		}

		FmcLogManager.d(logTag, "reset Pin token list contains " + tokenList.size() + " tokens");
		return new ChallengeResponseListPayload(tokenList);
	}

	/**
	 * Builds a single token to be submitted to server
	 * 
	 * @param tr
	 *            the token which we send the entry for
	 * @param currentServerTime
	 *            the time used for the OCRA response
	 * @param newPinHash
	 *            hash byted of the new pin
	 * @param oldPinHashBase64
	 *            old pin hash
	 * @return entry
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static ChallengeResponseToken buildResetPinTokenEntry(TokenRecord tr, final long currentServerTime, final byte[] newPinHash, final byte[] oldPinHashBase64)
			throws FmcInternalException {

		// These values are declared outside the try block so that the finally block can wipe them
		// even if a step fails.
		byte[] newPinKey = null;
		byte[] decryptedOldPIN = null;
		byte concatKey[] = null;

		try {
			// The new pin hash is HMAC'd with the token serial as the key. The result is both the
			// new wrapping key and the OCRA challenge.
			newPinKey = CommonUtils.hmacSha256(tr.getSerialNumber(), newPinHash);

			// decrypt old pin
			decryptedOldPIN = CryptoFacade.decryptBlocks(tr.getKey(), oldPinHashBase64, KeyType.AES_256);

			// derive the key from the decrypted old pin and the old key
			concatKey = CryptoFacade.decryptBlocks(decryptedOldPIN, tr.getKey(), KeyType.AES_256);

			// set encrypted key with newly calculated key encrypted with rpc
			tr.setEncryptedKey(CryptoFacade.encryptBlocks(newPinKey, concatKey, KeyType.AES_256));

			// This must run after setEncryptedKey, because tr is passed in and the response must
			// come from the re-keyed record.
			String response = OcraUtils.generate(tr, OcraUtils.SUITE, currentServerTime, newPinKey, false);

			return new ChallengeResponseToken(tr.getSerialNumber(), OcraUtils.SUITE, response);
		} finally {
			CommonUtils.wipeAll(newPinKey, decryptedOldPIN);
			CommonUtils.wipe(concatKey);
		}
	}

	/**
	 * Builds the token list that will be submitted to the server from change PIN.
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current session
	 * @param offlineToken
	 *            offline token
	 * @param onlineToken
	 *            online token
	 * @param verifiedOldPin
	 *            the old pin hash
	 * @param newPinHash
	 *            the new pin hash
	 * @return the verify token list
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static PinChangeListPayload buildChangePinTokens(MassRequestContext requestSession, TokenRecord offlineToken, TokenRecord onlineToken,
			final byte[] verifiedOldPin, final byte[] newPinHash) throws FmcInternalException {

		List<PinChangeToken> tokenList = new ArrayList<PinChangeToken>();

		if (offlineToken != null) {
			tokenList.add(buildChangePinToken(requestSession, offlineToken, verifiedOldPin, newPinHash, System.currentTimeMillis()));
			FmcLogManager.d(logTag, "Added offline token to token list");
		}

		if (onlineToken != null) {
			PinPolicyServerTime initChangeResponse = (PinPolicyServerTime) SessionManager.getInstance().get(SessionKey.INIT_CHANGE_PIN_RESPONSE);

			tokenList.add(buildChangePinToken(requestSession, onlineToken, verifiedOldPin, newPinHash, initChangeResponse.getServerTime()
					.getCurrentServerTimeInMillsec()));
			FmcLogManager.d(logTag, "Added online token to token list");
		}

		FmcLogManager.d(logTag, "Token list contains: " + tokenList.size() + " tokens");
		return new PinChangeListPayload(tokenList);
	}

	/**
	 * Builds a single Pin token entry to be submitted to the server.
	 * 
	 * @param requestSession
	 *            {@link MassRequestContext} for current requestSession
	 * @param tr
	 *            the offline or online token
	 * @param verifiedOldPin
	 *            the old pin hash
	 * @param newPinHash
	 *            the new pin hash
	 * @param serverTime
	 *            the time used for the OCRA responses
	 * @return the token entry
	 * @throws FmcInternalException
	 *             thrown if error occurred while generating or encrypting the tokens
	 */
	private static PinChangeToken buildChangePinToken(MassRequestContext requestSession, TokenRecord tr, final byte[] verifiedOldPin,
			final byte[] newPinHash, long serverTime) throws FmcInternalException {
		
		// On success rt is always set. On failure the exception propagates, so null is never
		// returned.
		PinChangeToken rt = null;
		// The request's session encryption key is used only to derive the challenge string.
		final byte[] sessionKey = requestSession.getKey();
		
		byte[] newPinHashEncRpc = null;
		byte[] oldPinEnc = null;
		byte[] verifiedOldPinToNewKey = null;
		
		String lengthString = null;
		String challengeString = null;
		String oldOcraResponseString = null;
		String ocraResponseString = null;

		try {
			// Both pins are HMAC'd with the token serial as the key. The old-pin value unwraps the
			// current key, and the new-pin value wraps it again.
			oldPinEnc = CommonUtils.hmacSha256(tr.getSerialNumber(), verifiedOldPin);
			newPinHashEncRpc = CommonUtils.hmacSha256(tr.getSerialNumber(), newPinHash);
			
			// The length is sent as a decimal string. For a 32-byte new pin hash it is "32".
			lengthString = Integer.toString(newPinHash.length);
			// The challenge is derived from the new-pin HMAC using the session encryption key.
			challengeString = CryptoFacade.decryptToString(sessionKey, newPinHashEncRpc, KeyType.AES_256);

			// The old-pin response must be generated before setEncryptedKey at the re-key step.
			// Otherwise it would be computed over the already re-keyed record.
			oldOcraResponseString = OcraUtils.generate(tr, OcraUtils.SUITE, serverTime, oldPinEnc, false);
			// The token key is decrypted with the old-pin HMAC and then encrypted again with the
			// new-pin HMAC. This moves the key from the old pin to the new one without changing
			// it.
			verifiedOldPinToNewKey = CryptoFacade.decryptBlocks(oldPinEnc, tr.getKey(), KeyType.AES_256);

			tr.setEncryptedKey(CryptoFacade.encryptBlocks(newPinHashEncRpc, verifiedOldPinToNewKey, KeyType.AES_256));
			// The second response is computed over the re-keyed record at the same server time.
			// This pairs the old-pin and new-pin proofs for one token.
			ocraResponseString = OcraUtils.generate(tr, OcraUtils.SUITE, serverTime, newPinHashEncRpc, false);

			rt = new PinChangeToken(tr.getSerialNumber(), oldOcraResponseString, ocraResponseString, challengeString, lengthString);
		} finally {
			// Intermediate key material is wiped even when OCRA generation or decryption throws.
			CommonUtils.wipe(verifiedOldPinToNewKey);
			CommonUtils.wipeAll(oldPinEnc, newPinHashEncRpc);
		}
		
		return rt;
	}
}
