/*
 * Request payload pairing a transaction reference with a response, both of which can be replaced
 * through setters. Its fields and accessors match TransactionResponseRef, and SerialResponseToken
 * holds the same response keyed by a serial number.
 */
package app.auth;

public class TransactionResponseToken implements RequestPayload {

    private String transactionReference;
    private String response;

    public TransactionResponseToken(String transactionReference, String response) {
        this.transactionReference = transactionReference;
        this.response = response;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
