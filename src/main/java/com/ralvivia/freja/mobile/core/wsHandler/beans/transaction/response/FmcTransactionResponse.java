/*
 * Holds one transaction as the app shows it: text, title, reference, type, status and timing. It
 * is built in one of three ways: locally from text and title, from a TransactionResponseSource, or
 * from a TransactionRecord, copying that source's fields. The timing methods combine the server
 * start time and the validity period with the ServerTimeTracker. They give the remaining time in
 * milliseconds, and start and end times on the local clock. When the validity period is
 * TRANSACTION_DURATION_UNKNOWN, remaining time and end time return that same value.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.TransactionRecord;

import java.io.Serializable;

public class FmcTransactionResponse implements Serializable {

    /**
     * Marks an unknown validity period; the timing methods also return it in that case.
     */
    public final static int TRANSACTION_DURATION_UNKNOWN = -1;

    //Start time from the response in milliseconds
    private long transactionStartTime;
    //Transaction validity period in seconds from the response
    private long transactionValidityPeriod = TRANSACTION_DURATION_UNKNOWN;
    //Tracks the server time
    private ServerTimeTracker serverTimeInstance;
    //Text from the response
    private String transactionText;
    private String transactionTitle = "";

    private String transactionReference;

    private FmcTransactionType transactionType = FmcTransactionType.TRANSACTION;
    FmcTransactionStatusEnum transactionStatus = FmcTransactionStatusEnum.NON_APPLICABLE;

    /**
     * A locally built transaction has an unknown duration, so remaining time and end time return
     * -1. Its tracker is seeded with the local clock, so server time and local time coincide.
     */
    public FmcTransactionResponse(String transactionText, String transactionTitle) {
        this.transactionText = transactionText;
        this.transactionTitle = transactionTitle;
        transactionType = FmcTransactionType.TRANSACTION;
        transactionStatus = FmcTransactionStatusEnum.NON_APPLICABLE;
        serverTimeInstance = new ServerTimeTracker(System.currentTimeMillis());
        transactionValidityPeriod = TRANSACTION_DURATION_UNKNOWN;
    }


    /**
     * The type is fixed to TRANSACTION, the title is empty and the reference is left null. The
     * tracker is the same object the source holds, not a new one.
     */
    public FmcTransactionResponse(TransactionResponseSource source) {
        this.transactionStartTime = source.getTransactionStartTime();
        this.transactionText = source.getTransactionText();
        this.transactionValidityPeriod = source.getTransactionValidityPeriod();
        this.serverTimeInstance = source.getServerTime();
        transactionType = FmcTransactionType.TRANSACTION;
        transactionTitle = "";
        transactionStatus = FmcTransactionStatusEnum.NON_APPLICABLE;
    }

    /**
     * Copies every field; reading the type may look up the protocol configuration, hence the
     * exception.
     */
    public FmcTransactionResponse(TransactionRecord source) throws FmcInternalException {
        this.transactionStartTime = source.getTransactionStartTime();
        this.transactionText = source.getTransactionText();
        this.transactionValidityPeriod = source.getTransactionValidityPeriod();
        this.serverTimeInstance = source.getServerTime();
        this.transactionReference = source.getTransactionReference();
        transactionType = source.getTransactionType();
        transactionTitle = source.getTransactionTitle();
        transactionStatus = source.getTransactionStatus();
    }

    public String getTransactionText() {
        return transactionText;
    }

    public void setTransactionText(String txText) {
        transactionText = txText;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public long getTransactionStartTime() {
        // Moves the server start time onto the local clock by the current local-minus-server
        // offset; e.g. start 1000000, server now 1030000 and local now 2030000 give 2000000.
        return transactionStartTime + System.currentTimeMillis() - serverTimeInstance.getCurrentServerTimeInMillsec();
    }

    public long getTransactionRemainingTime() {
        if (transactionValidityPeriod == TRANSACTION_DURATION_UNKNOWN) {
            return TRANSACTION_DURATION_UNKNOWN;
        }
        // Validity is in seconds and elapsed time is in milliseconds; e.g. 60 s, start 1000000 and
        // server now 1030000 give 60000 - 30000 = 30000 ms left. An expired transaction returns 0.
        long expires = transactionValidityPeriod * 1000 -
                (serverTimeInstance.getCurrentServerTimeInMillsec() - transactionStartTime);
        if (expires < 0) {
            return 0;
        } else {
            return expires;
        }
    }

    public long getTransactionEndTime() {
        if (transactionValidityPeriod == TRANSACTION_DURATION_UNKNOWN) {
            return TRANSACTION_DURATION_UNKNOWN;
        }
        return getTransactionStartTime() + transactionValidityPeriod * 1000;
    }

    public String getTransactionTitle() {
        return transactionTitle;
    }

    public FmcTransactionType getTransactionType() {
        return transactionType;
    }

    public FmcTransactionStatusEnum getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(FmcTransactionStatusEnum transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

}
