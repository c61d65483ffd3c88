package com.ralvivia.freja.mobile.core.wsHandler;

import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;

/**
 * The server calls an app makes, through the handler of the negotiated protocol version that
 * FmcManager.getFmcWSHandler returns.
 */
public interface FmcIWSHandler {

    FmcAvailableFunctionalities checkAvailableFunctionalities();

    /**
     * Fetches the masses for the client code (or takes the configured ones when it is null) and
     * returns the activation code of a new provisioning.
     */
    String getActivationCode(String clientCode) throws FmcCodeException, FmcInternalException;

    /**
     * @return the FmcPinPolicy, or an FmcPollingResponse when the server asks to wait
     */
    Object getProvisioningPinPolicy() throws FmcCodeException, FmcInternalException;

    void verifyProvisioning(byte[] pin) throws FmcCodeException, FmcInternalException;

    /**
     * Fetches the masses registered for a DNS name; once provisioned, they replace the stored
     * ones.
     */
    void getMassListForDnsName(String dnsName) throws FmcCodeException, FmcInternalException;

    /**
     * @return an FmcTransactionResponse, or an FmcPollingResponse when none is waiting
     */
    Object getTransaction() throws FmcCodeException, FmcInternalException;

    /**
     * @return an FmcTransactionListResponse, or an FmcPollingResponse when none is waiting
     */
    Object getTransactionList() throws FmcCodeException, FmcInternalException;

    FmcTransactionResponse readTransactionByReference(byte[] pin, String transactionReference) throws FmcCodeException, FmcInternalException;

    void approveTransactionByReference(byte[] pin, String transactionReference) throws FmcCodeException, FmcInternalException;

    void cancelTransactionByReference(String transactionReference) throws FmcCodeException, FmcInternalException;

    void approveTransaction(byte[] pin) throws FmcCodeException, FmcInternalException;

    void cancelTransaction() throws FmcCodeException, FmcInternalException;

    FmcPinPolicy getChangePinPinPolicy() throws FmcCodeException, FmcInternalException;

    void changePin(byte[] currentPin, byte[] newPin) throws FmcCodeException, FmcInternalException;

    FmcPinPolicy getResetPinPinPolicy() throws FmcCodeException, FmcInternalException;

    void resetPin(byte[] resetCode, byte[] newPin) throws FmcCodeException, FmcInternalException;

    void setTokenNotificationId(String tokenNotificationId, byte[] pin) throws FmcInternalException, FmcCodeException;
}
