/*
 * Sends the transaction requests of the Mass mobile REST interface and keeps the state they share
 * in the SessionManager singleton. The single-transaction flow starts with fetchTransaction, which
 * stores the raw response under INTERNAL_TRANSACTION_RESPONSE; approve and cancel later sign
 * against it or clear it. The list flow starts with fetchTransactionList, which stores a
 * TransactionListEnvelope that reads, listed approvals and cancels look up, update and prune.
 * Key-change variants unwrap a new token key, park the new token under TOKEN_WITH_NEW_KEY while
 * signing with both old and new token, and write it to ConfigStorage only after the server request
 * returns.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.Base64Util;
import app.auth.ClientConfig;
import app.auth.CommonUtils;
import app.auth.ConfigStorage;
import app.auth.CryptoFacade;
import app.auth.HexUtil;
import app.auth.HttpMethod;
import app.auth.KeyType;
import app.auth.MacAlgorithm;
import app.auth.MdsEndpoint;
import app.auth.OcraUtils;
import app.auth.ResponseRekeyToken;
import app.auth.SerialOnlyPayload;
import app.auth.SerialOnlyRequest;
import app.auth.SerialResponseToken;
import app.auth.SessionRequest;
import app.auth.TokenRecord;
import app.auth.TransactionRekeyResponse;
import app.auth.TransactionRekeyToken;
import app.auth.TransactionReferenceToken;
import app.auth.TransactionResponseRef;
import app.auth.TransactionResponseToken;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionStatusEnum;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionType;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.TransactionResponseSource;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.TransactionStatusResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionEnvelope;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionListEnvelope;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionRecord;

import java.io.UnsupportedEncodingException;

class TransactionRequests {
	/**
	 * Tag passed to every FmcLogManager call in this class.
	 */
	private static final String logTag = TransactionRequests.class.getSimpleName();

	/**
	 * Asks the server for the pending single transaction of the online token; the result is either
	 * that transaction, wrapped for the caller, or a polling response.
	 */
	static Object fetchTransaction(MassRequestContext context) throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		// Every method builds its URL the same way: endpoint URL, then this path with the
		// placeholder replaced by the configured protocol version value, then the action name; for
		// a version value v this gives <endpoint>/Mass/rest/mobile/v/transaction/getTransaction.
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "getTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		SerialOnlyPayload payloadBean = new SerialOnlyPayload(token.getSerialNumber());
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		// TransactionResponseSource is the expected class, but the result is held as Object
		// because RequestSender can return a different object; the branch below tells the two
		// apart.
		Object response = RequestSender.sendRequest(context, context.getKey(), requestBean, url,
				HttpMethod.POST, MassService.jsonHeaders, TransactionResponseSource.class);

		if (response instanceof TransactionResponseSource) {
			FmcLogManager.i(logTag, "received transaction");
			TransactionResponseSource internalTransactionResponse = (TransactionResponseSource) response;
			// Kept in the session because the approve paths and their body builders later read the
			// text, server time and new token key from this stored response, not from the wrapper
			// returned to the caller.
			session.put(SessionKey.INTERNAL_TRANSACTION_RESPONSE, internalTransactionResponse);
			return new FmcTransactionResponse(internalTransactionResponse);
		} else {
			// Any other result is cast to FmcPollingResponse; its timeout is only logged and the
			// object goes back to the caller unchanged.
			FmcLogManager.d(logTag, "polling response: " + ((FmcPollingResponse) response).getTimeout()
					+ " millsec");
			return response;
		}
	}

	/**
	 * Approves the transaction stored by fetchTransaction; key is combined with the online token's
	 * serial number through CommonUtils.hmacSha256 to form the MAC key for signing.
	 */
	static void approveTransaction(MassRequestContext context, byte[] key) throws FmcCodeException,
			FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "approveTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		// Building the body reads INTERNAL_TRANSACTION_RESPONSE, so a fetchTransaction that
		// returned a transaction must have happened earlier in this session.
		SerialResponseToken payloadBean = createApproveBody(key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);

		FmcLogManager.d(logTag, "Removing transaction from session");
		// Reached only when sendRequest returned without throwing, so a failed request leaves the
		// stored transaction in the session.
		session.remove(SessionKey.INTERNAL_TRANSACTION_RESPONSE);
		FmcLogManager.i(logTag, "transaction approved");
		FmcLogManager.d(logTag, "approve transaction status: " + response.getStatus());
	}

	/**
	 * Approval that also changes the token key: the body builder unwraps a new key from the stored
	 * response, puts the resulting token in the session and signs with both the old and the new
	 * token.
	 */
	static void approveTransactionKeyChange(MassRequestContext context, byte[] key) throws FmcCodeException,
			FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "approveTransactionKeyChange";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		ResponseRekeyToken payloadBean = createKeyChangeApproveBody(context, key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);
		FmcLogManager.d(logTag, "Saving new token with changed key");
		// The new token replaces the stored one only after the server answered; if sendRequest
		// throws, the config keeps the old token and TOKEN_WITH_NEW_KEY stays in the session.
		ConfigStorage.saveToken((TokenRecord) session.get(SessionKey.TOKEN_WITH_NEW_KEY));
		FmcLogManager.d(logTag, "removing new token from session");
		session.remove(SessionKey.TOKEN_WITH_NEW_KEY);
		// The consumed single transaction is cleared together with the parked token.
		session.remove(SessionKey.INTERNAL_TRANSACTION_RESPONSE);
		FmcLogManager.i(logTag, "transaction approved");
		FmcLogManager.d(logTag, "approve transaction with key change status: " + response.getStatus());
	}

	/**
	 * Cancels the single pending transaction; only the online token's serial number is sent, with
	 * no signature, so no key argument is needed.
	 */
	static void cancelTransaction(MassRequestContext context) throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "cancelTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		SerialOnlyRequest payloadBean = new SerialOnlyRequest(token.getSerialNumber());
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);
		FmcLogManager.d(logTag, "Removing transaction response from session");
		// As in approveTransaction, the stored response is removed only after a request that did
		// not throw.
		session.remove(SessionKey.INTERNAL_TRANSACTION_RESPONSE);
		FmcLogManager.i(logTag, "transaction canceled");
		FmcLogManager.d(logTag, "cancel transaction status: " + response.getStatus());
	}

	/**
	 * Reads a secure message from the stored list; its signature challenges the reference as a
	 * SECURE_MSG, and the server time comes from the stored list, so fetchTransactionList must
	 * have run first.
	 */
	static FmcTransactionResponse readTransaction(MassRequestContext context, String transactionRef, byte[] key)
			throws FmcCodeException, FmcInternalException {
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "readTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;

		FmcLogManager.i(logTag, "Sending request: " + url);
		TransactionResponseRef payloadBean = createReadSecureMessageBody(transactionRef, key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);

		TransactionEnvelope internalResponse = (TransactionEnvelope) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionEnvelope.class);
		// The reply is merged into the stored list before the caller sees it, so its new token key
		// and, for secure transactions, the returned text and status are there for later listed
		// calls.
		storeTransactionInList(internalResponse);
		TransactionRecord transaction = internalResponse.getTransaction();
		// The status is turned into its string form here only for the log line.
		String status = FmcTransactionStatusEnum.getString4StateEnum(transaction.getTransactionStatus());
		FmcLogManager.i(logTag, "Read secure message status: " + status);
		return new FmcTransactionResponse(transaction);
	}

	/**
	 * Same as readTransaction, but the body builder also parks a new token in the session, and
	 * that token is saved to config once the request returns.
	 */
	static FmcTransactionResponse readTransactionKeyChange(MassRequestContext context, String transactionRef, byte[] key)
			throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "readTransactionKeyChange";
		String url = endpoint.getUrl() + mass_protocol + actionPath;

		FmcLogManager.i(logTag, "Sending request: " + url);
		TransactionRekeyResponse payloadBean = createReadKeyChangeBody(context, transactionRef, key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);

		TransactionEnvelope internalResponse = (TransactionEnvelope) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionEnvelope.class);
		storeTransactionInList(internalResponse);
		FmcLogManager.d(logTag, "Saving new token to config");
		// storeTransactionInList does not touch TOKEN_WITH_NEW_KEY, so the token saved here is the
		// one created by createReadKeyChangeBody for this request.
		ConfigStorage.saveToken((TokenRecord) session.get(SessionKey.TOKEN_WITH_NEW_KEY));
		FmcLogManager.d(logTag, "Removing new token from session");
		session.remove(SessionKey.TOKEN_WITH_NEW_KEY);
		TransactionRecord transaction = internalResponse.getTransaction();
		String status = FmcTransactionStatusEnum.getString4StateEnum(transaction.getTransactionStatus());
		FmcLogManager.i(logTag, "Secure message authentication with key change status: " + status);
		return new FmcTransactionResponse(transaction);
	}

	/**
	 * Fetches all pending transactions of the online token; it uses the same getTransaction action
	 * as fetchTransaction but sends SerialOnlyRequest and expects a TransactionListEnvelope.
	 */
	static Object fetchTransactionList(MassRequestContext context) throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "getTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		SerialOnlyRequest payloadBean = new SerialOnlyRequest(token.getSerialNumber());
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);

		Object response = RequestSender.sendRequest(context, context.getKey(), requestBean, url, HttpMethod.POST,
				MassService.jsonHeaders, TransactionListEnvelope.class);

		if (response instanceof TransactionListEnvelope) {
			FmcLogManager.i(logTag, "received transaction list");
			TransactionListEnvelope resp = (TransactionListEnvelope) response;
			// The stored envelope is the shared state for every listed call below: entries, server
			// time and new token key are all looked up there.
			session.put(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE, resp);
			// The caller receives a converted list response, while the envelope itself stays in
			// the session.
			return resp.toListResponse();
		} else {
			FmcLogManager.d(logTag, "polling response: " + ((FmcPollingResponse) response).getTimeout()
					+ " millsec");
			return response;
		}
	}

	/**
	 * Approves one transaction of the stored list, chosen by reference; that entry's text and the
	 * list's server time form the signed challenge.
	 */
	static void approveListedTransaction(MassRequestContext context, String transactionRef, byte[] key)
			throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "approveTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TransactionResponseToken payloadBean = createTransactionApprovalBody(transactionRef, key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);
		FmcLogManager.d(logTag, "Removing only approved transaction from the list.");
		TransactionListEnvelope tl = (TransactionListEnvelope) session
				.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		// Only the approved entry is dropped. With three entries, approving one leaves two and the
		// list stays in the session; approving the last one empties it and the session key is
		// removed.
		tl.removeTransactionByReference(transactionRef);
		if (tl.isEmpty()) {
			FmcLogManager.d(logTag, "Transaction list is empty. Removing it from session");
			// After removal, listed calls need a new fetchTransactionList before they can sign or
			// update the list again.
			session.remove(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		}
		FmcLogManager.i(logTag, "transaction approved");
		FmcLogManager.d(logTag, "approve transaction status: " + response.getStatus());
	}

	/**
	 * Key-change variant of approveListedTransaction; the wrapped new key is taken from the stored
	 * list rather than from the single-transaction response.
	 */
	static void approveListedTransactionKeyChange(MassRequestContext context, String transactionRef, byte[] key)
			throws FmcCodeException, FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "approveTransactionKeyChange";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TransactionRekeyToken payloadBean = createKeyChangeListBody(context, transactionRef, key);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);
		FmcLogManager.d(logTag, "saving new token to config");
		// Saved only after the server answered and before the list is pruned; a throwing request
		// leaves the old token in config and the list intact.
		ConfigStorage.saveToken((TokenRecord) session.get(SessionKey.TOKEN_WITH_NEW_KEY));
		FmcLogManager.d(logTag, "removing new token from session");
		session.remove(SessionKey.TOKEN_WITH_NEW_KEY);
		FmcLogManager.d(logTag, "removing transaction from response bean stored in session");
		TransactionListEnvelope tl = (TransactionListEnvelope) session
				.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		tl.removeTransactionByReference(transactionRef);
		if (tl.isEmpty()) {
			FmcLogManager.d(logTag, "Transaction list is empty. Removing it from session");
			session.remove(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		}
		FmcLogManager.i(logTag, "transaction approved");
		FmcLogManager.d(logTag, "approve transaction with key change status: " + response.getStatus());
	}

	/**
	 * Cancels one listed transaction by reference alone; no signature is built, so no key is
	 * needed.
	 */
	static void cancelListedTransaction(MassRequestContext context, String transactionRef) throws FmcCodeException,
			FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		MdsEndpoint endpoint = context.getEndpoint();
		ClientConfig configuration = ConfigStorage.getConfiguration(false);
		String mass_protocol = "/Mass/rest/mobile/<MASS_PROTOCOL>/transaction/".replace("<MASS_PROTOCOL>", configuration.getProtocolVersion()
				.getValue());
		String actionPath = "cancelTransaction";
		String url = endpoint.getUrl() + mass_protocol + actionPath;
		FmcLogManager.i(logTag, "Sending request: " + url);

		TransactionReferenceToken payloadBean = new TransactionReferenceToken(transactionRef);
		String sessionId = context.getSessionId();
		SessionRequest requestBean = new SessionRequest(sessionId, payloadBean);
		TransactionStatusResponse response = (TransactionStatusResponse) RequestSender.sendRequest(context,
				context.getKey(), requestBean, url, HttpMethod.POST, MassService.jsonHeaders,
				TransactionStatusResponse.class);
		FmcLogManager.d(logTag, "Removing transaction from internal list of transactions");
		TransactionListEnvelope tl = (TransactionListEnvelope) session
				.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		// Same pruning as the listed approvals: the entry goes, and an emptied list is removed
		// from the session.
		tl.removeTransactionByReference(transactionRef);
		if (tl.isEmpty()) {
			FmcLogManager.d(logTag, "Transaction list empty. Removing it from session");
			session.remove(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		}
		FmcLogManager.i(logTag, "transaction canceled");
		FmcLogManager.d(logTag, "cancel transaction status: " + response.getStatus());
	}

	// Copies the new token key and, for secure transactions, the read text and status into the stored list.
	private static void storeTransactionInList(TransactionEnvelope transaction) throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		// The list must already be in the session from fetchTransactionList; the reply is written
		// into that same object.
		TransactionListEnvelope tl = getStoredTransactionList(session);
		// Overwritten on every read, so the key-change builders unwrap whichever new token key the
		// latest list fetch or read delivered.
		tl.setNewTokenKey(transaction.getNewTokenKey());
		// Only SECURE_TRANSACTION records get text and status copied; for other types just the new
		// token key is updated.
		if (transaction.getTransaction().getTransactionType() == FmcTransactionType.SECURE_TRANSACTION) {

			for (TransactionRecord fromList : tl.getTransactions()) {
				// Entries are matched by reference and the loop stops at the first hit; if nothing
				// matches, the list is unchanged apart from the key.
				if (fromList.getTransactionReference().equals(transaction.getTransaction().getTransactionReference())) {
					fromList.setTransactionText(transaction.getTransaction().getTransactionText());
					String status = FmcTransactionStatusEnum.getString4StateEnum(transaction.getTransaction()
							.getTransactionStatus());
					fromList.setStatus(status);
					break;
				}
			}
		}
		// Puts the mutated object back under the same session key.
		session.put(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE, tl);
	}

	/**
	 * Signs the stored single transaction with the online token and pairs the signature with the
	 * token's serial number.
	 */
	private static SerialResponseToken createApproveBody(byte[] key) throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		String signature = signTransactionChallenge(key, session, token);
		return new SerialResponseToken(token.getSerialNumber(), signature);
	}

	// Unwraps the new token key, keeps the new token in the session and signs with both old and new token.
	private static ResponseRekeyToken createKeyChangeApproveBody(MassRequestContext context, byte[] key)
			throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		byte[] macKey = null;
		try {
			// macKey is derived from the serial number and the supplied key, and is wiped in the
			// finally block whether unwrapping and signing succeed or throw.
			macKey = CommonUtils.hmacSha256(token.getSerialNumber(), key);
			// The stored response carries the new token key as Base64 of key-wrapped bytes; it is
			// unwrapped with the context key and macKey as an AES-256 key.
			byte[] newKey = CryptoFacade.decryptWithKeyWrap(context.getKey(), Base64Util
					.decode(getStoredTransactionResponse(session).getNewTokenKey()), macKey, KeyType.AES_256);
			String icv = OcraUtils.computeIcv(newKey, token.getSuite(), macKey);
			// The new token keeps serial number, usage and suite of the old one; only the key and
			// its ICV differ.
			TokenRecord newToken = new TokenRecord(token.getSerialNumber(), token.getUsage(), token.getSuite(), newKey,
					icv);
			// Parked in the session before signing so approveTransactionKeyChange can save it once
			// the server answers; if a later step throws, the entry stays.
			session.put(SessionKey.TOKEN_WITH_NEW_KEY, newToken);
			// Both signatures cover the same challenge and server time and differ only in the
			// token used.
			String oldSignature = signTransactionChallenge(key, session, token);
			String newSignature = signTransactionChallenge(key, session, newToken);
			return new ResponseRekeyToken(newToken.getSerialNumber(), oldSignature, newSignature);
		} finally {
			CommonUtils.wipe(macKey);
		}
	}

	/**
	 * Computes an OCRA response for the stored single transaction: the challenge is the hex digest
	 * of its UTF-8 text and the time is the server time carried in that response, not the device
	 * clock.
	 */
	private static String signTransactionChallenge(byte[] key, SessionManager session, TokenRecord token)
			throws FmcInternalException {
		byte[] macKey = null;
		try {
			// Each signing derives and wipes its own macKey, so the copy held by a calling builder
			// is separate from this one.
			macKey = CommonUtils.hmacSha256(token.getSerialNumber(), key);
			TransactionResponseSource internalTransaction = getStoredTransactionResponse(session);
			long time = internalTransaction.getServerTime().getCurrentServerTimeInMillsec();
			String challenge = HexUtil.encode(CryptoFacade.digest(internalTransaction.getTransactionText().getBytes("UTF-8"),
					MacAlgorithm.HMAC_SHA256));
			FmcLogManager.v(logTag, "Transaction challenge is: " + challenge);
			return OcraUtils.generate(token, challenge, time, macKey, false);
		} catch (UnsupportedEncodingException e) {
			throw new FmcInternalException(e);
		} finally {
			CommonUtils.wipe(macKey);
		}
	}

	/**
	 * The cast relies on fetchTransaction having stored a TransactionResponseSource under this
	 * key.
	 */
	private static TransactionResponseSource getStoredTransactionResponse(SessionManager session) {
		return (TransactionResponseSource) session.get(SessionKey.INTERNAL_TRANSACTION_RESPONSE);
	}

	/**
	 * Body for reading a secure message: the reference plus an online-token signature over the
	 * reference, typed SECURE_MSG.
	 */
	private static TransactionResponseRef createReadSecureMessageBody(String transactionRef, byte[] key)
			throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		String signature = buildActionChallenge(transactionRef, key, session, token,
				FmcTransactionType.SECURE_MSG);
		return new TransactionResponseRef(transactionRef, signature);
	}

	/**
	 * Key-change body for a secure message read; the wrapped new key comes from the stored list,
	 * and both signatures use the SECURE_MSG challenge.
	 */
	private static TransactionRekeyResponse createReadKeyChangeBody(MassRequestContext context,
			String transactionRef, byte[] key) throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		byte[] macKey = null;
		try {
			macKey = CommonUtils.hmacSha256(token.getSerialNumber(), key);
			byte[] newKey = CryptoFacade.decryptWithKeyWrap(context.getKey(), Base64Util
					.decode(getStoredTransactionList(session).getNewTokenKey()), macKey, KeyType.AES_256);
			String icv = OcraUtils.computeIcv(newKey, token.getSuite(), macKey);
			TokenRecord newToken = new TokenRecord(token.getSerialNumber(), token.getUsage(), token.getSuite(), newKey,
					icv);
			// Parked before signing so readTransactionKeyChange can save it after the server
			// answers.
			session.put(SessionKey.TOKEN_WITH_NEW_KEY, newToken);
			String oldSignature = buildActionChallenge(transactionRef, key, session, token,
					FmcTransactionType.SECURE_MSG);
			String newSignature = buildActionChallenge(transactionRef, key, session, newToken,
					FmcTransactionType.SECURE_MSG);
			return new TransactionRekeyResponse(transactionRef, oldSignature, newSignature);
		} finally {
			CommonUtils.wipe(macKey);
		}
	}

	/**
	 * Body for approving a listed transaction: the reference plus an online-token signature over
	 * that entry's text, typed TRANSACTION.
	 */
	private static TransactionResponseToken createTransactionApprovalBody(String transactionRef, byte[] key)
			throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		String signature = buildActionChallenge(transactionRef, key, session, token,
				FmcTransactionType.TRANSACTION);
		return new TransactionResponseToken(transactionRef, signature);
	}

	/**
	 * Key-change body for a listed approval; same unwrap-and-double-sign steps as
	 * createReadKeyChangeBody, but with the TRANSACTION challenge.
	 */
	private static TransactionRekeyToken createKeyChangeListBody(MassRequestContext context,
			String transactionRef, byte[] key) throws FmcInternalException {
		SessionManager session = SessionManager.getInstance();
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		byte[] macKey = null;
		try {
			macKey = CommonUtils.hmacSha256(token.getSerialNumber(), key);
			byte[] newKey = CryptoFacade.decryptWithKeyWrap(context.getKey(), Base64Util
					.decode(getStoredTransactionList(session).getNewTokenKey()), macKey, KeyType.AES_256);
			String icv = OcraUtils.computeIcv(newKey, token.getSuite(), macKey);
			TokenRecord newToken = new TokenRecord(token.getSerialNumber(), token.getUsage(), token.getSuite(), newKey,
					icv);
			session.put(SessionKey.TOKEN_WITH_NEW_KEY, newToken);
			String oldSignature = buildActionChallenge(transactionRef, key, session, token,
					FmcTransactionType.TRANSACTION);
			String newSignature = buildActionChallenge(transactionRef, key, session, newToken,
					FmcTransactionType.TRANSACTION);
			return new TransactionRekeyToken(transactionRef, oldSignature, newSignature);
		} finally {
			CommonUtils.wipe(macKey);
		}
	}

	// Transactions are challenged with their text, secure messages with their reference.
	private static String buildActionChallenge(String transactionRef, byte[] key, SessionManager session,
			TokenRecord token, FmcTransactionType transactionType) throws FmcInternalException {
		byte[] macKey = null;
		try {
			macKey = CommonUtils.hmacSha256(token.getSerialNumber(), key);
			// The list supplies both the entry and one server time shared by all its entries.
			TransactionListEnvelope transactions = getStoredTransactionList(session);
			long time = transactions.getServerTime().getCurrentServerTimeInMillsec();
			// The entry is looked up for either type, though only the TRANSACTION branch reads its
			// text.
			TransactionRecord transaction = transactions.getTransactionByReference(transactionRef);
			byte[] digest;

			if (transactionType == FmcTransactionType.TRANSACTION) {
				digest = CryptoFacade.digest(transaction.getTransactionText().getBytes("UTF-8"), MacAlgorithm.HMAC_SHA256);

			} else if (transactionType == FmcTransactionType.SECURE_MSG) {
				// The challenge depends only on the reference, so a read can be signed before the
				// message text is received; storeTransactionInList fills the text in afterwards.
				digest = CryptoFacade.digest(transactionRef.getBytes("UTF-8"), MacAlgorithm.HMAC_SHA256);
			} else {
				// Any other type ends here with an exception before any signature is produced.
				throw new FmcInternalException("Illegal transaction type "
						+ FmcTransactionType.getTransactionTypeString(transactionType));
			}
			// Hex-encoded in the same form as signTransactionChallenge before OCRA signing with
			// the list's server time.
			String challenge = HexUtil.encode(digest);
			FmcLogManager.v(logTag, "Action challenge is: " + challenge);
			return OcraUtils.generate(token, challenge, time, macKey, false);
		} catch (UnsupportedEncodingException e) {
			throw new FmcInternalException(e);
		} finally {
			CommonUtils.wipe(macKey);
		}
	}

	/**
	 * The cast relies on fetchTransactionList or storeTransactionInList having stored a
	 * TransactionListEnvelope under this key.
	 */
	private static TransactionListEnvelope getStoredTransactionList(SessionManager session) {
		return (TransactionListEnvelope) session.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
	}
}
