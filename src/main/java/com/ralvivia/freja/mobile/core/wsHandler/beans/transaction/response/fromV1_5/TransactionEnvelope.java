/*
 * Holds one transaction record with the response's server time and new token key. It gives the
 * record its own ServerTimeTracker whichever of setServerTime and setTransaction is called first.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

public class TransactionEnvelope {
    //Response server time in milliseconds
    private long serverTime;
    //Tracks the server time
    private ServerTimeTracker serverTimeInstance;
    //Transaction from the response
    private TransactionRecord transaction;

    //a new token key received from the backend.
    private String newTokenKey;

    public void setServerTime(long serverTime) {
        this.serverTimeInstance = new ServerTimeTracker(serverTime);
        // Needed only when the transaction was set before the server time.
        if (transaction != null) {
            transaction.setServerTimeInstance(serverTime);
        }
    }

    public ServerTimeTracker getServerTime() {
        return serverTimeInstance;
    }

    public String getNewTokenKey() {
        return newTokenKey;
    }

    public void setNewTokenKey(String newTokenKey) {
        this.newTokenKey = newTokenKey;
    }

    public void setTransaction(TransactionRecord trx) {
        this.transaction = trx;
        if (serverTimeInstance != null) {
            // Passes the tracker's current estimate rather than the raw server time, so the
            // record's clock includes the time since setServerTime was called.
            trx.setServerTimeInstance(serverTimeInstance.getCurrentServerTimeInMillsec());
        }
    }

    public TransactionRecord getTransaction() {
        return transaction;
    }
}
