/*
 * Names the two token usages and converts them to and from text.
 */
package com.ralvivia.freja.mobile.core.configuration;

public enum FmcTokenUsageEnum {
    OFFLINE,
    ONLINE,
    ;

    /**
     * Matching trims the text, ignores case and checks for substrings, testing online first. For
     * example, " Online-VPN " gives ONLINE, "vpn" gives OFFLINE, and text that matches neither
     * gives null.
     */
    public static FmcTokenUsageEnum getUsage4String(String raw) {
        if (raw == null) return null;
        String tmp = raw.trim().toLowerCase();
        if (tmp.contains("online")) {
            return FmcTokenUsageEnum.ONLINE;
        } else if (tmp.contains("offline") || tmp.contains("vpn")) {
            return FmcTokenUsageEnum.OFFLINE;
        }
        return null;
    }

    public static String getString4Usage(FmcTokenUsageEnum usage) {
        // A null usage maps to an empty string rather than throwing.
        if (usage == null) return "";
        if (FmcTokenUsageEnum.ONLINE == usage) {
            return "online";
        } else if (FmcTokenUsageEnum.OFFLINE == usage) {
            return "offline";
        } else {
            return "";
        }
    }

}
