/*
 * Pairs a PIN policy with a server time. setServerTime takes a raw long and wraps it in a new
 * ServerTimeTracker, which getServerTime returns in place of the number; each call replaces the
 * tracker, and before the first call the getter returns null.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

public class PinPolicyServerTime {

    private long serverTime;
    private ServerTimeTracker serverTimeInstance;
    private FmcPinPolicy pinPolicy;

    public ServerTimeTracker getServerTime() {
        return serverTimeInstance;
    }

    public void setServerTime(final long serverTime) {
        this.serverTimeInstance = new ServerTimeTracker(serverTime);
    }

    public FmcPinPolicy getPinPolicy() {
        return pinPolicy;
    }

    public void setPinPolicy(final FmcPinPolicy pinPolicy) {
        this.pinPolicy = pinPolicy;
    }
}
