package com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response;

/**
 * Status answer of a request that returns no data, such as an approval, a PIN change or a
 * notification id registration.
 */
public class TransactionStatusResponse {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
