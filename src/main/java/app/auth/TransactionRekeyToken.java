/*
 * Immutable request payload with a transaction reference, a response and a new-key response, all
 * set in the constructor. It has the same shape as TransactionRekeyResponse.
 */
package app.auth;

public class TransactionRekeyToken implements RequestPayload {

    private String transactionReference;
    private String response;
    private String responseNewKey;

    public TransactionRekeyToken(String transactionReference, String response, String responseNewKey) {
        this.transactionReference = transactionReference;
        this.response = response;
        this.responseNewKey = responseNewKey;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public String getResponse() {
        return response;
    }

    public String getResponseNewKey() {
        return responseNewKey;
    }
}
