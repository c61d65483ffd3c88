/*
 * Request payload wrapping a list of TokenInfo entries; the constructor's list is stored and
 * returned by reference.
 */
package app.auth;

import java.util.List;

public class TokenListPayload implements RequestPayload {

    private List<TokenInfo> tokenList;

    public TokenListPayload(List<TokenInfo> tokenInfoList) {
        this.tokenList = tokenInfoList;
    }

    public List<TokenInfo> getTokenList() {
        return tokenList;
    }
}
