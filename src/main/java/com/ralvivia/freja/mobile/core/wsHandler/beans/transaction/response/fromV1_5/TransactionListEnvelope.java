/*
 * Holds a list of transaction records with the response's server time and new token key. Once both
 * the list and the server time are set, in either order, every record gets a ServerTimeTracker. It
 * also finds and removes records by reference, and converts the list into an
 * FmcTransactionListResponse.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

import java.util.Iterator;
import java.util.List;

public class TransactionListEnvelope {
    //Response server time in milliseconds
    private long serverTime;
    //Tracks the server time
    private ServerTimeTracker serverTimeInstance;

    private List<TransactionRecord> transactions;

    //a new token key received from the backend.
    private String newTokenKey;

    public void setServerTime(long serverTime) {
        serverTimeInstance = new ServerTimeTracker(serverTime);
        if (transactions != null) {
            setServerTimeToAllTransactions();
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

    public List<TransactionRecord> getTransactions() {
        return transactions;
    }

    /**
     * The list is stored as given, not copied, so removeTransactionByReference changes the
     * caller's list and needs that list to support removal.
     */
    public void setTransactions(List<TransactionRecord> transactions) {
        this.transactions = transactions;
        if (serverTimeInstance != null) {
            setServerTimeToAllTransactions();
        }
    }

    private void setServerTimeToAllTransactions() {
        // One estimate is read and shared, so all records start from the same server time.
        long serverTimeInMilliseconds = serverTimeInstance.getCurrentServerTimeInMillsec();
        for (TransactionRecord singletransaction : transactions) {
            singletransaction.setServerTimeInstance(serverTimeInMilliseconds);
        }
    }

    public FmcTransactionListResponse toListResponse() throws FmcInternalException {
        return new FmcTransactionListResponse(this);
    }

    /**
     * A linear search that returns the first match or null. Each record's reference must be
     * non-null, since equals is called on it.
     */
    public TransactionRecord getTransactionByReference(String txReference) {

        if (transactions == null) {
            return null;
        }
        for (TransactionRecord trx : transactions) {
            if (trx.getTransactionReference().equals(txReference)) {
                return trx;
            }
        }
        return null;
    }

    /**
     * Removes at most the first matching record and returns whether one was removed; a null list
     * gives false.
     */
    public boolean removeTransactionByReference(String txReference) {

        if (transactions == null) {
            return false;
        }
        Iterator<TransactionRecord> i = transactions.listIterator();
        while (i.hasNext()) {

            if (i.next().getTransactionReference().equals(txReference)) {
                i.remove();

                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return transactions == null || transactions.isEmpty();
    }
}
