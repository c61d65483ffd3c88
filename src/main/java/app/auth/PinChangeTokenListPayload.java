/*
 * Request payload wrapping a list of EncryptedPinChangeToken entries; the list given to the
 * constructor is stored and returned by reference.
 */
package app.auth;

import java.util.List;

public class PinChangeTokenListPayload implements RequestPayload {

    private List<EncryptedPinChangeToken> tokenList;

    public PinChangeTokenListPayload(List<EncryptedPinChangeToken> tokenList) {
        this.tokenList = tokenList;
    }

    public List<EncryptedPinChangeToken> getTokenList() {
        return tokenList;
    }
}
