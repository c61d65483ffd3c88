/*
 * Request payload pairing a transaction reference with a response string. Like
 * TransactionResponseToken, and unlike the rekey payloads, both fields have setters, so an
 * instance can change after construction.
 */
package app.auth;

public class TransactionResponseRef implements RequestPayload {

    private String transactionReference;
    private String response;

    public TransactionResponseRef(String transactionReference, String response) {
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
