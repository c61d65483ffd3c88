/*
 * Gates android.util.Log output behind static switches: one master flag plus one flag per level,
 * all false by default, so nothing is logged until a caller turns on both the master flag and a
 * level. Each level has a three-argument method that checks its is-enabled predicate and then
 * forwards to Log. Each level also has a two-argument overload that calls the three-argument one
 * with a null throwable. The enable methods only write the flags; enableLoggingAll sets the master
 * flag and every level flag to the same value.
 */
package com.ralvivia.freja.mobile.core;

import android.util.Log;

public class FmcLogManager {
    private static boolean enabled = false;
    private static boolean errorEnabled = false;
    private static boolean warnEnabled = false;
    private static boolean infoEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean verboseEnabled = false;

    /**
     * This is the master switch: while it is false, every level's is-enabled check returns false
     * whatever that level's own flag holds.
     */
    public static void enableLogging(boolean enabled) {
        FmcLogManager.enabled = enabled;
    }

    public static void enableLoggingAll(boolean enabled) {
        FmcLogManager.enableLogging(enabled);
        FmcLogManager.enableLoggingError(enabled);
        FmcLogManager.enableLoggingWarm(enabled);
        FmcLogManager.enableLoggingInfo(enabled);
        FmcLogManager.enableLoggingDebug(enabled);
        FmcLogManager.enableLoggingVerbose(enabled);
    }

    public static void enableLoggingError(boolean enabled) {
        FmcLogManager.errorEnabled = enabled;
    }

    public static void enableLoggingWarm(boolean enabled) {
        FmcLogManager.warnEnabled = enabled;
    }

    public static void enableLoggingInfo(boolean enabled) {
        FmcLogManager.infoEnabled = enabled;
    }

    public static void enableLoggingDebug(boolean enabled) {
        FmcLogManager.debugEnabled = enabled;
    }

    public static void enableLoggingVerbose(boolean enabled) {
        FmcLogManager.verboseEnabled = enabled;
    }

    public static void e(String tag, String msg, Throwable throwable) {
        // Log receives the throwable exactly as given, so the two-argument overloads reach it with
        // null.
        if (FmcLogManager.isEnableLoggingError()) Log.e(tag, msg, throwable);
    }

    public static void e(String tag, String msg) {
        FmcLogManager.e(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (FmcLogManager.isEnableLoggingWarm()) Log.w(tag, msg, throwable);
    }

    public static void w(String tag, String msg) {
        FmcLogManager.w(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (FmcLogManager.isEnableLoggingInfo()) Log.i(tag, msg, throwable);
    }


    public static void i(String tag, String msg) {
        FmcLogManager.i(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (FmcLogManager.isEnableLoggingDebug()) Log.d(tag, msg, throwable);
    }

    public static void d(String tag, String msg) {
        FmcLogManager.d(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (FmcLogManager.isEnableLoggingVerbose()) Log.v(tag, msg, throwable);
    }

    public static void v(String tag, String msg) {
        FmcLogManager.v(tag, msg, null);
    }

    /**
     * A level is active only when the master flag and that level's flag are both true; for
     * example, enableLoggingDebug(true) alone still leaves debug output off until
     * enableLogging(true) is also called.
     */
    public static boolean isEnableLoggingError() {
        return FmcLogManager.enabled && FmcLogManager.errorEnabled;
    }

    public static boolean isEnableLoggingWarm() {
        return FmcLogManager.enabled && FmcLogManager.warnEnabled;
    }

    public static boolean isEnableLoggingInfo() {
        return FmcLogManager.enabled && FmcLogManager.infoEnabled;
    }

    public static boolean isEnableLoggingDebug() {
        return FmcLogManager.enabled && FmcLogManager.debugEnabled;
    }

    public static boolean isEnableLoggingVerbose() {
        return FmcLogManager.enabled && FmcLogManager.verboseEnabled;
    }

}
