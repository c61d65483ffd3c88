/*
 * A bean for one mass-list entry, with a getter and a setter per field and no checks. Any field,
 * parameterList included, stays null when the answer lacks it.
 */
package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

import java.util.List;

/**
 * One mass of a mass list: its address, pinned certificates and usage ("provisioning",
 * "transaction" or "both").
 */
public class MassEntryResponse {
    private String dnsName;
    private String certificate;
    private String certificate1;
    private String usage;
    private List<String> parameterList;

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getCertificate1() {
        return certificate1;
    }

    public void setCertificate1(String certificate1) {
        this.certificate1 = certificate1;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public List<String> getParameterList() {
        return parameterList;
    }

    public void setParameterList(List<String> parameterList) {
        this.parameterList = parameterList;
    }

    @Override
    public String toString() {
        // Only the name and the usage are printed, so the certificates and the parameter list
        // never appear in the text.
        return "[dnsName: " + dnsName + ", usage: " + usage + "]";
    }
}
