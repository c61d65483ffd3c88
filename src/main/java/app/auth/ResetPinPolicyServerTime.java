/*
 * Has the same structure as PinPolicyServerTime: a PIN policy plus a server time given as a long,
 * wrapped on each setServerTime call in a fresh ServerTimeTracker, which the getter returns; it
 * returns null until the setter has run.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.ServerTimeTracker;

public class ResetPinPolicyServerTime {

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
