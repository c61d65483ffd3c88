/*
 * Request payload wrapping a list of ChallengeResponseToken entries; the list reference given to
 * the constructor is stored and returned as is.
 */
package app.auth;

import java.util.List;

public class ChallengeResponseListPayload implements RequestPayload {

    private List<ChallengeResponseToken> tokenList;

    public ChallengeResponseListPayload(List<ChallengeResponseToken> tokenList) {
        this.tokenList = tokenList;
    }

    public List<ChallengeResponseToken> getTokenList() {
        return tokenList;
    }
}
