/*
 * Implements the v1.5 transaction operations on top of the v1.4 handler. getTransactionList walks
 * the configured transaction endpoints, opening a session on each and fetching the list. Approval
 * and cancellation then work on the list kept in SessionManager under the internal
 * transaction-list key, and their state checks reject calls made before that list exists. Each
 * public operation catches FmcCodeException, hands it to the inherited exception handler and calls
 * itself again, while an IllegalStateException from the checks passes straight to the caller.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.ConfigStorage;
import app.auth.MdsEndpoint;
import app.auth.OperationCategory;

import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.FmcTransactionListResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionListEnvelope;

import java.util.List;

public class TransactionV15Handler extends WsHandlerV1_4{
	private static final String TAG = TransactionV15Handler.class.getSimpleName();

	/**
	 * A single shared instance with both flags set is returned by every call to
	 * checkAvailableFunctionalities.
	 */
	private static final FmcAvailableFunctionalities availableFunctionalities;
	static{
		availableFunctionalities = new FmcAvailableFunctionalities(true, true);
	}

	@Override
	public FmcAvailableFunctionalities checkAvailableFunctionalities() {
		return availableFunctionalities;
		
	}
	
	/**
	 * Tries each configured page endpoint in order and returns the first
	 * FmcTransactionListResponse. If none yields one, it returns the last non-null result that was
	 * not a list. With no result at all, it rethrows the last failure, keeping its checked type
	 * where it has one. If masses is empty, a FmcInternalException wrapping null is thrown.
	 */
	@Override
	public Object getTransactionList() throws FmcCodeException, FmcInternalException {
		List<MdsEndpoint> masses = ConfigStorage.getConfiguration(false).getTransactionMasses();
		Object responseObject = null;
		Exception lastException = null;
		for(MdsEndpoint endpoint : masses){
			try {
				// Each endpoint starts its own retry count at 0. An exception that escapes those
				// retries is recorded, and the loop moves on to the next endpoint.
				Object result = transactionForMass(endpoint, 0);
				if(result instanceof FmcTransactionListResponse)
					return result;
				if(result != null)
					responseObject = result;
			} catch (Exception e) {
				lastException = e;
			}
		}
		if(responseObject != null)
			return responseObject;
		else if(lastException instanceof FmcCodeException)
			throw (FmcCodeException)lastException;
		else if(lastException instanceof FmcInternalException)
			throw (FmcInternalException)lastException;
		else
			throw new FmcInternalException(lastException);
	}

	/**
	 * Retries the same endpoint after handleMassException returns. The count given to handleMassException
	 * starts at 0, and the recursive call gets the incremented value (0, then 1, ...). Recursion
	 * ends only on success or when an exception escapes.
	 */
	private Object transactionForMass(MdsEndpoint endpoint, int attempt) throws FmcCodeException, FmcInternalException {
		try {
			MassRequestContext massRequestContext = openMassSession(OperationCategory.TRANSACTION, endpoint);
			// The state check runs after the session opens and before the fetch, so a
			// FmcCodeException from any of the three steps goes to handleMassException.
			super.checkTransactionState();
			return TransactionRequests.fetchTransactionList(massRequestContext);
		} catch (FmcCodeException e) {
			handleMassException(e, attempt++);
			return transactionForMass(endpoint, attempt);
		}
	}

	@Override
	public void approveTransactionByReference(byte[] pin,
			String transactionReference) throws FmcCodeException,
			FmcInternalException {
		try {
			checkApprovalState("approveTransactionByReference", transactionReference);
			// The cast relies on checkApprovalState having already confirmed that the stored
			// object is a TransactionListEnvelope.
			TransactionListEnvelope transList = (TransactionListEnvelope)SessionManager.getInstance().get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
			MassRequestContext reqData = getMassSession(OperationCategory.TRANSACTION);
			// A stored new token key selects the key-change request. That path first re-runs every
			// approval check and then also requires the key.
			if(transList.getNewTokenKey() == null)
				TransactionRequests.approveListedTransaction(reqData, transactionReference, pin);
			else{
				checkKeyChangeState("approveTransactionByRefKeyChange", transactionReference);
				TransactionRequests.approveListedTransactionKeyChange(reqData, transactionReference, pin);
			}
		} catch (FmcCodeException e) {
			// No attempt count is passed here, so the approval repeats for as long as
			// handleSessionException returns normally.
			handleSessionException(e);
			approveTransactionByReference(pin, transactionReference);
		}
	}

	/**
	 * Checks, in order, for an active session, a stored list object, its type, the given reference
	 * inside it, and an online token. Failures are IllegalStateException, which the callers'
	 * FmcCodeException handlers do not catch, so a failed check ends the call without a retry.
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
		// Only the online token qualifies here, with no fallback to the offline one.
		if(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
			throw new IllegalStateException(context + " illegal state. online token doesn't exist");		
	}

	private void checkKeyChangeState(String context, String transactionReference) throws FmcInternalException {
		checkApprovalState(context, transactionReference);
		TransactionListEnvelope transList = (TransactionListEnvelope)SessionManager.getInstance().get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		if(transList.getNewTokenKey() == null)
			throw new IllegalStateException(context + " illegal state. getTransactionList must be called in advance");
	}

	@Override
	public void cancelTransactionByReference(String transactionReference) throws FmcCodeException, FmcInternalException {
		try {
			MassRequestContext reqData = getMassSession(OperationCategory.TRANSACTION);
			// Unlike approval, the session is fetched before the state check. The check also does
			// not verify the list's type or that it contains the reference.
			checkCancelState();
			TransactionRequests.cancelListedTransaction(reqData, transactionReference);
		} catch (FmcCodeException e) {
			handleSessionException(e);
			cancelTransactionByReference(transactionReference);
		}
	}
	
	private void checkCancelState() throws FmcInternalException {
		SessionManager sm = SessionManager.getInstance(); 
		if(sm.get(SessionKey.ACTIVE_SESSION) == null)
			throw new IllegalStateException("cancelTransaction by reference illegal state. mass doesn't exist");
		Object internalResponse = sm.get(SessionKey.INTERNAL_SESSION_TRANSACTION_LIST_INTERNAL_RESPONSE);
		if(internalResponse == null)
			throw new IllegalStateException("cancelTransaction by reference illegal state. getTransactionLis must be called in advance");
		if(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
			throw new IllegalStateException("cancelTransaction by reference illegal state. online token doesn't exist");		
	}
}
