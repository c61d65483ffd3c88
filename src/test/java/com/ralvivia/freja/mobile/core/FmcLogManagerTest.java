/*
 * Checks that FmcLogManager writes a message to the Android log, which Robolectric's ShadowLog
 * captures here, only when the master switch and the switch for that message's level are both on.
 * Turning the master switch off again silences levels that are still enabled.
 */
package com.ralvivia.freja.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FmcLogManagerTest {

    @After
    public void tearDown() {
        // The switches are static, so turning all of them off after each test keeps one test's
        // logging state out of the next.
        FmcLogManager.enableLoggingAll(false);
    }

    @Test
    public void aMessageIsWrittenOnlyWithTheMasterSwitchAndItsLevelOn() {
        ShadowLog.clear();
        FmcLogManager.enableLoggingDebug(true);
        FmcLogManager.d("tag", "hidden");
        FmcLogManager.enableLogging(true);
        FmcLogManager.d("tag", "shown");
        FmcLogManager.e("tag", "hidden too");
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertEquals("shown", ShadowLog.getLogsForTag("tag").get(0).msg);

        FmcLogManager.enableLoggingAll(true);
        assertTrue(FmcLogManager.isEnableLoggingError() && FmcLogManager.isEnableLoggingVerbose());
        FmcLogManager.enableLogging(false);
        FmcLogManager.w("tag", "hidden again");
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
    }
}
