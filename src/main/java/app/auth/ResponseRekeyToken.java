/*
 * Immutable request payload holding a token serial number, a response and a response for a new
 * key, all strings fixed at construction. TransactionRekeyToken carries the same response pair,
 * keyed by a transaction reference instead of a serial number.
 */
package app.auth;

public class ResponseRekeyToken implements RequestPayload {

    private String serialNumber;
    private String response;
    private String responseNewKey;

    public ResponseRekeyToken(String serialNumber, String response,
        String responseNewKey) {
        this.serialNumber = serialNumber;
        this.response = response;
        this.responseNewKey = responseNewKey;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getResponse() {
        return response;
    }

    public String getResponseNewKey() {
        return responseNewKey;
    }


}
