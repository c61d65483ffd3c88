/*
 * Server status result that bundles a server time, a PIN policy and a list of TokenParam entries,
 * each filled through its own setter; getServerTime returns a ServerTimeTracker rather than the
 * raw number.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

import java.util.List;

public class ServerStatusInfo {

    private long serverTime;
    private ServerTimeTracker serverTimeInternal;
    private FmcPinPolicy pinPolicy;
    private List<TokenParam> tokenList;

    public ServerTimeTracker getServerTime() {
        return serverTimeInternal;
    }

    /**
     * Both forms come from the same call: the raw long is used by toString, and a fresh tracker is
     * returned by getServerTime.
     */
    public void setServerTime(final long serverTime) {
        this.serverTime = serverTime;
        this.serverTimeInternal = new ServerTimeTracker(serverTime);
    }

    public FmcPinPolicy getPinPolicy() {
        return pinPolicy;
    }

    public void setPinPolicy(final FmcPinPolicy pinPolicy) {
        this.pinPolicy = pinPolicy;
    }

    public List<TokenParam> getTokenList() {
        return tokenList;
    }

    public void setTokenList(final List<TokenParam> tokenList) {
        this.tokenList = tokenList;
    }

    @Override
    public String toString() {
        // The server time and the policy come first on one line, then each token on its own line,
        // preceded by CRLF and a tab; with an empty list nothing follows that first part.
        StringBuilder resultString = new StringBuilder("[serverTime: " + serverTime + ", PinPolicy: " + pinPolicy);
        for (TokenParam tokenParam : tokenList) {
            resultString.append("\r\n\t").append(tokenParam);
        }

        return resultString.toString();
    }
}
