/*
 * Exercises PIN change, PIN reset and notification-ID registration through FmcIWSHandler against
 * the local server, each after provisioning at a chosen protocol version. Whether a new PIN took
 * effect is judged by whether the server accepts an offline OTP made with it. Calls that a
 * protocol version does not offer fail with FmcInternalException.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.auth.ConfigStorage;
import app.auth.OcraUtils;

import com.ralvivia.freja.mobile.core.FmcManager;
import com.ralvivia.freja.mobile.core.StandInTestBase;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PinAndNotificationTest extends StandInTestBase {

    private static final byte[] NEW_PIN = "567890".getBytes(StandardCharsets.UTF_8);
    /**
     * The server accepts this reset code, while "00000000" is refused with code 1021.
     */
    private static final byte[] RESET_CODE = "12345678".getBytes(StandardCharsets.UTF_8);

    private FmcIWSHandler provisioned(String version) throws Exception {
        FmcIWSHandler handler = start(version);
        provision(handler);
        return handler;
    }

    /**
     * The OTP is made with the given PIN and checked against the server's offline serial. A false
     * result means the stored key was unwrapped with a PIN other than the one it is now wrapped
     * under.
     */
    private static boolean offlineOtpAccepted(byte[] pin) throws Exception {
        return server.verifyOtp(server.getOfflineSerial(), OcraUtils.DEFAULT_SUITE, FmcManager.getFmcManager().generateOTPValue(pin));
    }

    @Test
    public void changePinRewrapsBothTokensUnderTheNewPin() throws Exception {
        FmcIWSHandler handler = provisioned("v1.1");
        assertEquals(4, handler.getChangePinPinPolicy().getMinLength());
        byte[] storedKey = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey();
        // changePin takes the current PIN first. Passing NEW_PIN as the current PIN gives server
        // code 1020, and the stored online key stays as it was.
        assertEquals(1020, assertThrows(FmcCodeException.class, () -> handler.changePin(NEW_PIN, PIN)).getCode());
        assertArrayEquals(storedKey, ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey());
        assertTrue(offlineOtpAccepted(PIN));

        // Afterwards the offline OTP verifies only with NEW_PIN, and the online token approves a
        // transaction with NEW_PIN. Both tokens were rewrapped.
        handler.changePin(PIN, NEW_PIN);
        assertTrue(offlineOtpAccepted(NEW_PIN));
        assertFalse(offlineOtpAccepted(PIN));
        server.addTransaction("After the PIN change", "", 60, false, true, false);
        handler.getTransaction();
        handler.approveTransaction(NEW_PIN);
    }

    @Test
    public void resetPinSetsANewPinFromVersion12() throws Exception {
        FmcIWSHandler old = provisioned("v1.1");
        // Version 1.1 offers neither the reset policy nor the reset itself.
        assertThrows(FmcInternalException.class, old::getResetPinPinPolicy);
        assertThrows(FmcInternalException.class, () -> old.resetPin(RESET_CODE, NEW_PIN));

        FmcIWSHandler handler = provisioned("v1.2");
        assertEquals(8, handler.getResetPinPinPolicy().getMaxLength());
        assertEquals(1021, assertThrows(FmcCodeException.class,
                () -> handler.resetPin("00000000".getBytes(StandardCharsets.UTF_8), NEW_PIN)).getCode());
        handler.resetPin(RESET_CODE, NEW_PIN);
        assertTrue(offlineOtpAccepted(NEW_PIN));
        assertFalse(offlineOtpAccepted(PIN));
    }

    @Test
    public void theNotificationIdIsRegisteredFromVersion13() throws Exception {
        for (String version : new String[]{"v1.1", "v1.2"}) {
            FmcIWSHandler handler = provisioned(version);
            // Versions 1.1 and 1.2 refuse registration.
            assertThrows(FmcInternalException.class, () -> handler.setTokenNotificationId("id", PIN));
        }
        FmcIWSHandler handler = provisioned("v1.3");
        handler.setTokenNotificationId("device-1", PIN);
        assertEquals("device-1", server.getNotificationId(server.getOnlineSerial()));
        // A wrong PIN is reported by the server as 1020.
        assertEquals(1020, assertThrows(FmcCodeException.class, () -> handler.setTokenNotificationId("device-2", NEW_PIN)).getCode());

        // Without an online token the offline one is used.
        assertTrue(new File(context.getFilesDir(), "fmcTokenOnline").delete());
        ConfigStorage.clearCache();
        // After the online token file is deleted and the cache cleared, the ID is registered under
        // the offline serial.
        handler.setTokenNotificationId("device-3", PIN);
        assertEquals("device-3", server.getNotificationId(server.getOfflineSerial()));
    }
}
