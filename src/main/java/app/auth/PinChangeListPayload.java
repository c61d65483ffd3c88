/*
 * Request payload wrapping a list of PinChangeToken entries; the list is stored and returned by
 * reference.
 */
package app.auth;

import java.util.List;

public class PinChangeListPayload implements RequestPayload {

    private List<PinChangeToken> tokenList;

    public PinChangeListPayload(List<PinChangeToken> tokenList) {
        this.tokenList = tokenList;
    }

    public List<PinChangeToken> getTokenList() {
        return tokenList;
    }
}
