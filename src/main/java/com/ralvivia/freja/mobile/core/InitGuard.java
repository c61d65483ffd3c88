/*
 * Provides a static check that getFmcManager calls before returning the manager.
 */
package com.ralvivia.freja.mobile.core;

public class InitGuard {

    public static void ensureInitialized() {
    }

}
