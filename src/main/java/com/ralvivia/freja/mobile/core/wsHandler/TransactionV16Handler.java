/*
 * Adds reading a single listed transaction for protocol v1.6, while inheriting the list, approve
 * and cancel operations from the v1.5 handler. The read validates session state first. It then
 * picks the plain or key-change request depending on whether the stored transaction list carries a
 * new token key, and returns the resulting FmcTransactionResponse.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.ConfigStorage;
import app.auth.OperationCategory;

import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionListEnvelope;

public class TransactionV16Handler extends TransactionV15Handler{
	private static final String TAG = TransactionV16Handler.class.getSimpleName();

	/**
	 * Same flow as approval: validate state, then choose the plain or key-change request depending
	 * on whether the stored list has a new token key. On FmcCodeException it retries with no limit
	 * while handleSessionException returns.
	 */
	@Override
	public FmcTransactionResponse readTransactionByReference(byte[] pin, String transactionReference) throws FmcCodeException, FmcInternalException {
		try {
			// This calls this class's own private check. The parent's version is also private, so
			// neither one overrides the other.
			checkApprovalState("readTransactionByReference", transactionReference);
			TransactionListEnvelope transList = (TransactionListEnvelope)SessionManager.getInstance().get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
			MassRequestContext reqData = getMassSession(OperationCategory.TRANSACTION);
			// With no new token key, the plain read returns immediately. Otherwise the key-change
			// check runs before the key-change read.
			if(transList.getNewTokenKey() == null)
				return TransactionRequests.readTransaction(reqData, transactionReference, pin); 
			checkKeyChangeState("readTransactionByRefKeyChange", transactionReference);
			return TransactionRequests.readTransactionKeyChange(reqData, transactionReference, pin);
		} catch (FmcCodeException e) {
			handleSessionException(e);
			return readTransactionByReference(pin, transactionReference);
		}
	}

	/**
	 * Follows the same sequence as in the parent: an active session, a stored list, its type, the
	 * reference present in it, and then an online token. readTransactionByReference does not catch
	 * an IllegalStateException thrown here, so a failed check is not retried.
	 */
	private void checkApprovalState(String context, String transactionReference) throws FmcInternalException {
		SessionManager sm = SessionManager.getInstance(); 
		if(sm.get(SessionKey.ACTIVE_SESSION) == null)
			throw new IllegalStateException(context + " illegal state. mass doesn't exist");
		Object internalResponse = sm.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		if(internalResponse == null)
			throw new IllegalStateException(context + " illegal state. getTransactionList must be called in advance");
		if(!(internalResponse instanceof TransactionListEnvelope))
			throw new IllegalStateException(context + " illegal state. not adequate type. getTransactionList must be called in advance");
		else if(((TransactionListEnvelope)internalResponse).getTransactionByReference(transactionReference) == null)
			throw new IllegalStateException(context + " illegal state. transaction does not exists. getTransactionList must be called in advance");
		if(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
			throw new IllegalStateException(context + " illegal state. online token doesn't exist");		
	}

	/**
	 * Runs every approval check again and then also requires the new token key, so a list without
	 * that key fails here even when the approval checks pass.
	 */
	private void checkKeyChangeState(String context, String transactionReference) throws FmcInternalException {
		checkApprovalState(context, transactionReference);
		TransactionListEnvelope transList = (TransactionListEnvelope)SessionManager.getInstance().get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		if(transList.getNewTokenKey() == null)
			throw new IllegalStateException(context + " illegal state. getTransactionList must be called in advance");
	}
}
