package com.ralvivia.freja.mobile.core.wsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.auth.ClientConfig;
import app.auth.ConfigStorage;
import app.auth.ProtocolVersion;

import com.ralvivia.freja.mobile.core.FmcManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WsHandlerFactoryTest {

    private FmcIWSHandler handlerFor(ProtocolVersion version) throws Exception {
        ClientConfig config = ConfigStorage.getConfiguration(true);
        config.setProtocolVersion(version);
        ConfigStorage.saveConfiguration(config);
        return FmcManager.getFmcManager().getFmcWSHandler();
    }

    @Test
    public void theStoredProtocolVersionPicksTheHandlerAndItsFunctionalities() throws Exception {
        ConfigStorage.clearCache();
        FmcManager.setContext(RuntimeEnvironment.getApplication());
        Class<?>[] handlers = {WsHandlerV1_1.class, WsHandlerV1_2.class, WsHandlerV1_3.class, WsHandlerV1_4.class,
                TransactionV15Handler.class, TransactionV16Handler.class};
        boolean[] resetPin = {false, true, true, true, true, true};
        boolean[] duration = {false, false, false, true, true, true};
        for (ProtocolVersion version : ProtocolVersion.values()) {
            FmcIWSHandler handler = handlerFor(version);
            assertSame(handlers[version.ordinal()], handler.getClass());
            assertEquals(resetPin[version.ordinal()], handler.checkAvailableFunctionalities().isResetPinAvailable());
            assertEquals(duration[version.ordinal()], handler.checkAvailableFunctionalities().isTransactionDurationAvailable());
        }
    }
}
