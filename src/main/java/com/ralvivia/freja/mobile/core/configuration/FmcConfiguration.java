package com.ralvivia.freja.mobile.core.configuration;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

/**
 * The offline and online tokens are fixed at construction. Only the default token and the two
 * timeouts can change afterwards.
 */
public class FmcConfiguration {

    private final String applicationVersion;
    private long connectionTimeout;
    private long readTimeout;
    private FmcToken defaultToken;
    private final FmcToken offlineToken;
    private final FmcToken onlineToken;

    /**
     * @param applicationVersion - application version
     * @param connectionTimeout  - connection timeout in millisec
     * @param readTimeout        - read timeout in millisec
     * @param defaultToken       - default token
     * @param offlineToken       - offline token
     * @param onlineToken        - online token
     */
    public FmcConfiguration(String applicationVersion, long connectionTimeout, long readTimeout, FmcToken defaultToken, FmcToken offlineToken, FmcToken onlineToken) {
        // defaultToken is stored as given and need not be one of the other two tokens.
        this.applicationVersion = applicationVersion;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.defaultToken = defaultToken;
        this.offlineToken = offlineToken;
        this.onlineToken = onlineToken;
    }

    /**
     * @return application version
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * @return connection timeout in millisec
     */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @return read timeout in millisec
     */
    public long getReadTimeout() {
        return readTimeout;
    }


    /**
     * @return default token
     */
    public FmcToken getDefaultToken() {
        return defaultToken;
    }

    /**
     * @return offline token
     */
    public FmcToken getOfflineToken() {
        return offlineToken;
    }

    /**
     * @return online token
     */
    public FmcToken getOnlineToken() {
        return onlineToken;
    }

    /**
     * @return True if token with OFFLINE type exist, false otherwise
     */
    public boolean existsOfflineToken() {
        return offlineToken != null;
    }

    /**
     * @return True if token with ONLINE type exist, false otherwise
     */
    public boolean existsOnlineToken() {
        return onlineToken != null;
    }

    /**
     * @return True if default token exist, false otherwise
     */
    public boolean existsDefaultToken() {
        return defaultToken != null;
    }




    /**
     * Set default token by passed usage. If acceptable token doesnt exist FmcInternalException will be throw.
     *
     * @param defaultUsage - usage for default token
     * @throws FmcInternalException
     */
    public void setDefaultToken(FmcTokenUsageEnum defaultUsage) throws FmcInternalException {
        // The default can only point at a token this object already holds. For a missing token it
        // throws, and the previous default stays.
        if (defaultUsage == null) throw new FmcInternalException("Default token cannot be null.");
        if (FmcTokenUsageEnum.OFFLINE == defaultUsage && this.existsOfflineToken())
            this.defaultToken = this.offlineToken;
        else if (FmcTokenUsageEnum.ONLINE == defaultUsage && this.existsOnlineToken())
            this.defaultToken = this.onlineToken;
        else
            throw new FmcInternalException("Token with passed usage: " + defaultUsage + " doesn't exist.");
    }

    /**
     * @param connectionTimeout - connection timeout in millisec
     */
    public void setConnectionTimeout(long connectionTimeout) {
        // No range check here. FmcManager.updateConfiguration requires 2000 to 100000 ms before
        // saving.
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * @param readTimeout - read timeout in millisec
     */
    public void setReadTimeout(long readTimeout) {
        // No check here. updateConfiguration rejects negative values and accepts 0, which its
        // message calls infinite.
        this.readTimeout = readTimeout;
    }
}
