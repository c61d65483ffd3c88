/*
 * Estimates the server's current clock by adding the local time elapsed since a server timestamp
 * was received to that timestamp.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

import java.io.Serializable;

public class ServerTimeTracker implements Serializable {

    private long serverTimeInMillsec;
    private long receivedTimeInMillSec;

    public ServerTimeTracker(long serverTime) {
        serverTimeInMillsec = serverTime; // serverTime is in milliSec
        receivedTimeInMillSec = System.currentTimeMillis();
    }

    public long getCurrentServerTimeInMillsec() {
        long currentTime = System.currentTimeMillis();
        // E.g. the server sent 5000 and 200 ms have passed locally since then, so this returns
        // 5200.
        return serverTimeInMillsec + (currentTime - receivedTimeInMillSec);
    }


}
