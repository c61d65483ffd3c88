/*
 * Registers a notification id for the device's token with the server. It picks a stored token,
 * builds an encrypted value from the token's key and a caller-supplied notification key, and posts
 * both with the session id. sendTokenNotificationId is the entry point and relies on
 * buildEncryptedPayload for the cryptographic part. The request goes through RequestSender using
 * the key held in the given request context.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.Base64Util;
import app.auth.ConfigStorage;
import app.auth.CommonUtils;
import app.auth.CryptoFacade;
import app.auth.HttpMethod;
import app.auth.KeyType;
import app.auth.MacAlgorithm;
import app.auth.NotificationPayload;
import app.auth.SessionRequest;
import app.auth.TokenRecord;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.TransactionStatusResponse;

class NotificationSender {
	private static final String TAG = NotificationSender.class.getSimpleName();

	static void sendTokenNotificationId(MassRequestContext reqData, String notificationId, byte[] notificationKey) throws FmcCodeException, FmcInternalException {
		// The protocol version from the stored configuration replaces the placeholder, so the path
		// follows whatever version is configured.
		String path = "/Mass/rest/mobile/<MASS_PROTOCOL>/notification/".replace("<MASS_PROTOCOL>", ConfigStorage.getConfiguration(false).getProtocolVersion().getValue());
		String url = reqData.getEndpoint().getUrl() + path + "setTokenNotificationId";
		FmcLogManager.i(TAG, "Sending request: " + url);
		// The online token is preferred, and the offline token is used only when no online one is
		// stored. Having neither is an internal error.
		TokenRecord token = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);
		if(token == null)
			token = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, false);
		if(token == null)
			throw new FmcInternalException("Neither online nor offline token exist.");
		String serialNumber = token.getSerialNumber();
		NotificationPayload payload = new NotificationPayload(
				serialNumber, notificationId, 
				buildEncryptedPayload(serialNumber, notificationId, notificationKey, token.getKey()));
		SessionRequest request = new SessionRequest(reqData.getSessionId(), payload);
		TransactionStatusResponse response = (TransactionStatusResponse)
				RequestSender.sendRequest(reqData, reqData.getKey(), request, url, HttpMethod.POST, MassService.jsonHeaders, TransactionStatusResponse.class);
	}

	private static String buildEncryptedPayload(String serialNumber, String notificationId, byte[] notificationKey, byte[] encTokenKey) throws FmcInternalException {
		byte[] auth = null;
		byte[] notKey = null;
		try {
			// The check value digests the serial number, notification id and platform id joined by
			// '#', with a trailing '#', using the HMAC_SHA256 setting.
			byte[] notificationKeyCheck = 
					CryptoFacade.digest((serialNumber + "#" + notificationId + "#" + NotificationPayload.PLATFORM_ID + "#").getBytes("UTF-8"), MacAlgorithm.HMAC_SHA256);
			notKey = CommonUtils.hmacSha256(serialNumber, notificationKey);
			auth = CryptoFacade.encryptBlocks(notKey,
					encTokenKey, KeyType.AES_256);
			byte[] encData = 
			CryptoFacade.encrypt(
					auth, notificationKeyCheck, KeyType.AES_256);
			return Base64Util.encode(
					encData);
		} catch (Exception e) {
			throw new FmcInternalException(e);
		} finally{
			// Runs on both success and failure, clearing the derived key and the intermediate
			// result after the Base64 string has been built.
			CommonUtils.wipeAll(notKey, auth);
		}
	}
}
