/*
 * Request payload carrying only a transaction reference string, fixed at construction and never
 * changed afterwards.
 */
package app.auth;

public class TransactionReferenceToken implements RequestPayload {

    private String transactionReference;

    public TransactionReferenceToken(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public String getTransactionReference() {
        return transactionReference;
    }
}
