/*
 * Holds a default token usage that is set from a string converted through
 * FmcTokenUsageEnum.getUsage4String; the getter returns the converted usage, not the string.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;

public class DefaultTokenConfig {

    protected String defaultToken;
    protected FmcTokenUsageEnum defaultTokenUsageEnum;

    public FmcTokenUsageEnum getDefaultTokenUsage() {
        return defaultTokenUsageEnum;
    }

    public void setDefaultToken(String value) {
        defaultTokenUsageEnum = FmcTokenUsageEnum.getUsage4String(value);
    }
}
