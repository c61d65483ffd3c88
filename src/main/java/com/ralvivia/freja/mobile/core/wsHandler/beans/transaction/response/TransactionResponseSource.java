/*
 * Collects the fields of one transaction response through setters, and the FmcTransactionResponse
 * constructor copies them out. The server time is kept as a ServerTimeTracker stamped when
 * setServerTime is called. The validity period is normalised according to the stored protocol
 * version.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response;

import app.auth.ConfigStorage;
import app.auth.ProtocolVersion;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

public class TransactionResponseSource {
    //Response server time in milliseconds
    private long serverTime;
    //Response start time in milliseconds
    private long transactionStartTime;
    //Transaction validity period in seconds from the response
    private long transactionValidityPeriod = FmcTransactionResponse.TRANSACTION_DURATION_UNKNOWN;
    //Tracks the server time
    private ServerTimeTracker serverTimeInstance;

    //Text from the response
    private String transactionText;

    private String newTokenKey;

    /**
     * The tracker records the local receive time at this moment, so a later call shifts every
     * derived time. Until this is called, getServerTime returns null.
     */
    public void setServerTime(long serverTime) {
        this.serverTimeInstance = new ServerTimeTracker(serverTime);
    }

    public ServerTimeTracker getServerTime() {
        return serverTimeInstance;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public void setTransactionText(String transactionText) {
        this.transactionText = transactionText;
    }

    public String getNewTokenKey() {
        return newTokenKey;
    }

    public void setNewTokenKey(String newTokenKey) {
        this.newTokenKey = newTokenKey;
    }

    public void setTransactionStartTime(long startTimeInMilli) {
        this.transactionStartTime = startTimeInMilli;
    }

    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    public long getTransactionValidityPeriod() {
        return transactionValidityPeriod;
    }

    /**
     * The raw value is stored before the configuration lookup, so it stays set if that lookup
     * throws. Before v1_4 a zero duration becomes TRANSACTION_DURATION_UNKNOWN; from v1_4 on, zero
     * is kept.
     */
    public void setTransactionValidityPeriod(long transactionDurationInSec) throws FmcInternalException {
        transactionValidityPeriod = transactionDurationInSec;

        ProtocolVersion protocolVersion = ConfigStorage.getConfiguration(false).getProtocolVersion();
        if ((transactionDurationInSec == 0) && protocolVersion.isBefore(ProtocolVersion.v1_4)) {
            this.transactionValidityPeriod = FmcTransactionResponse.TRANSACTION_DURATION_UNKNOWN;
        }
    }
}
