package com.ralvivia.freja.mobile.core.configuration;

import app.auth.TokenConfig;

public class FmcToken {
    private String serialNumber;
    private FmcTokenUsageEnum usage;
    private String ocraSuite;
    private String icv;

    /**
     * @param serialNumber - serial number
     * @param usage        - usage type
     * @param ocraSuite    - OCRA suite
     * @param icv          - ICV
     */
    public FmcToken(String serialNumber, FmcTokenUsageEnum usage, String ocraSuite, String icv) {
        this.serialNumber = serialNumber;
        this.usage = usage;
        this.ocraSuite = ocraSuite;
        this.icv = icv;
    }

    /**
     * @return serial number
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * @return usage type
     */
    public FmcTokenUsageEnum getUsage() {
        return this.usage;
    }

    /**
     * @return ocra suite
     */
    public String getOcraSuite() {
        return this.ocraSuite;
    }

    /**
     * @return ICV
     */
    public String getIcv() {
        return this.icv;
    }

    /**
     * @return time increment derived from the OCRA suite
     */
    public int getTimeIncrement() {
        // The suite is parsed again on every call. The result is the policy value times its
        // multiplier, e.g. value 30 and multiplier 1 give 30.
        TokenConfig config = TokenConfig.parse(this.ocraSuite);
        return config.getPolicy().getPeriod() * config.getPolicy().getUnitSeconds();
    }
}
