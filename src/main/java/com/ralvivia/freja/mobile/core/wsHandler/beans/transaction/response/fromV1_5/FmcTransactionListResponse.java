/*
 * Wraps a list of FmcTransactionResponse objects, built either from every record in a
 * TransactionListEnvelope or from one ready response.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;

import java.util.ArrayList;
import java.util.List;

public class FmcTransactionListResponse {
    private List<FmcTransactionResponse> transactions = new ArrayList<>();

    public List<FmcTransactionResponse> getTransactions() {
        return transactions;
    }

    /**
     * Converts the records in list order. The envelope's list must be non-null, and an exception
     * from any record aborts the whole conversion.
     */
    public FmcTransactionListResponse(TransactionListEnvelope list) throws FmcInternalException {
        for (TransactionRecord singletransaction : list.getTransactions()) {
            transactions.add(new FmcTransactionResponse(singletransaction));
        }
    }

    public FmcTransactionListResponse(FmcTransactionResponse singleTransaction) {
        transactions.add(singleTransaction);
    }


}
