/*
 * Immutable request payload holding a transaction reference, a response and a response for a new
 * key. Its fields and accessors match TransactionRekeyToken exactly, and ResponseRekeyToken
 * carries the same pair keyed by a serial number.
 */
package app.auth;

public class TransactionRekeyResponse implements RequestPayload {

    private String transactionReference;
    private String response;
    private String responseNewKey;

    public TransactionRekeyResponse(String transactionReference, String response, String responseNewKey) {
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
