/*
 * Holds one transaction as parsed from a response: reference, text, title, timing, status, and the
 * PIN and signing flags. The enclosing envelope supplies its ServerTimeTracker, and
 * FmcTransactionResponse copies all of it. The status string is parsed to an enum when it is set.
 * The transaction type is derived from the flags on first request and then cached.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionStatusEnum;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionType;

import java.io.Serializable;

public class TransactionRecord implements Serializable {
    //reference identifying the transaction
    private String transactionReference;
    //Text from the response
    private String transactionText;
    //Start time from the response
    private long transactionStartTime;
    //Transaction duration (how long the transaction is valid in seconds)
    private long transactionValidityPeriod = FmcTransactionResponse.TRANSACTION_DURATION_UNKNOWN;
    //Tracks the server time
    private ServerTimeTracker serverTimeInstance;
    //transaction title
    private String transactionTitle = "";
    private boolean readRequiresPin = false;
    /**
     * With these defaults and protocol v1_6 or later, the derived type is TRANSACTION.
     */
    private boolean signRequired = true;
    private FmcTransactionType transactionType = null;
    //Transaction's status
    private String status;

    private FmcTransactionStatusEnum transactionStatusEnum = FmcTransactionStatusEnum.NON_APPLICABLE;

    /**
     * Replaces any earlier tracker and stamps the local receive time at this moment.
     */
    public void setServerTimeInstance(long serverTime) {
        this.serverTimeInstance = new ServerTimeTracker(serverTime);
    }

    /**
     * Null until setServerTimeInstance is called.
     */
    public ServerTimeTracker getServerTime() {
        return serverTimeInstance;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public void setTransactionText(String transactionText) {
        this.transactionText = transactionText;
    }

    public void setTransactionStartTime(long startTimeInMilli) {
        this.transactionStartTime = startTimeInMilli;
    }

    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    /**
     * Stored unchanged; unlike TransactionResponseSource, this does not turn a zero into
     * TRANSACTION_DURATION_UNKNOWN.
     */
    public void setTransactionValidityPeriod(long duration) throws FmcInternalException {
        this.transactionValidityPeriod = duration;
    }

    public long getTransactionValidityPeriod() {
        return transactionValidityPeriod;
    }

    public FmcTransactionStatusEnum getTransactionStatus() {
        return transactionStatusEnum;
    }

    /**
     * Keeps the raw text and parses it at once, so an unrecognised status throws
     * IllegalArgumentException here; null or blank text yields NON_APPLICABLE.
     */
    public void setStatus(String status) {
        this.status = status;
        this.transactionStatusEnum = FmcTransactionStatusEnum.getStateEnum4String(this.status);
    }

    public String getTransactionTitle() {
        return transactionTitle;
    }

    public void setTransactionTitle(String transactionTitle) {
        this.transactionTitle = transactionTitle;
    }

    public void setReadRequiresPin(boolean readPinRequired) {
        this.readRequiresPin = readPinRequired;
    }

    public void setSignRequired(boolean signRequired) {
        this.signRequired = signRequired;
    }

    /**
     * Computed once and cached, so flag changes made after the first call are ignored. Computing
     * it reads the protocol version from the configuration.
     */
    public FmcTransactionType getTransactionType() throws FmcInternalException {
        if (transactionType == null) {
            transactionType = FmcTransactionType.getTransactionType(readRequiresPin, signRequired);
        }
        return transactionType;
    }
}
