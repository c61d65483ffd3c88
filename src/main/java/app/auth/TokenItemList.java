/*
 * Mutable holder for a list of SerialOldPinHash entries, which stays null until setTokenList is
 * called.
 */
package app.auth;

import java.util.List;

public class TokenItemList {
    private List<SerialOldPinHash> tokenList;

    public List<SerialOldPinHash> getTokenList() {
        return tokenList;
    }

    public void setTokenList(List<SerialOldPinHash> tokenList) {
        this.tokenList = tokenList;
    }
}
