/*
 * Covers starting the library against the local server and provisioning through it: protocol
 * negotiation, activation code, PIN policy and verification, MDS and MASS selection, connection
 * and certificate failures, and MASS lists looked up by DNS name. Endpoints are set through
 * StandInTestBase.start, and results are read back from ConfigStorage and from the server's own
 * records.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.auth.ClientConfig;
import app.auth.ConfigStorage;
import app.auth.ErrorCode;
import app.auth.OcraUtils;
import app.auth.ProtocolVersion;

import com.ralvivia.freja.mobile.core.FmcManager;
import com.ralvivia.freja.mobile.core.StandInTestBase;
import com.ralvivia.freja.mobile.core.configuration.FmcConfiguration;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends StandInTestBase {

    @Test
    public void startNegotiatesTheNewestCommonVersionOrFailsWith1029() throws Exception {
        // The server stops at v1.5, and the tests show the client reaches v1.6, so v1.5 is the
        // newest version both support.
        FmcIWSHandler handler = start("v1.1", "v1.2", "v1.3", "v1.4", "v1.5");
        ClientConfig config = ConfigStorage.getConfiguration(false);
        assertEquals(ProtocolVersion.v1_5, config.getProtocolVersion());
        // The negotiated version is stored with an expiry time in the future.
        assertTrue(config.getProtocolTtl() > System.currentTimeMillis());
        // The handler class is chosen from the negotiated version.
        assertEquals(TransactionV15Handler.class, handler.getClass());

        // No common version leads to MASS error 1029.
        FmcCodeException e = assertThrows(FmcCodeException.class, () -> start("v9.9"));
        assertEquals(ErrorCode.MASS_ERROR_1029_SERVER_DOES_NOT_SUPPORT_ANY_MOBILE_PROTOCOL.getCode(), e.getCode());
    }

    @Test
    public void provisioningStoresBothTokensWhoseOtpTheServerAccepts() throws Exception {
        FmcIWSHandler handler = start("v1.6");
        String activationCode = handler.getActivationCode(CLIENT_CODE);
        assertEquals(8, activationCode.length());
        FmcPinPolicy policy = (FmcPinPolicy) handler.getProvisioningPinPolicy();
        assertEquals(4, policy.getMinLength());
        // Verifying with the PIN stores an online and an offline token, and the online one becomes
        // the default.
        handler.verifyProvisioning(PIN);

        FmcManager manager = FmcManager.getFmcManager();
        FmcConfiguration configuration = manager.getFmcConfiguration();
        assertEquals(server.getOnlineSerial(), configuration.getOnlineToken().getSerialNumber());
        assertEquals(server.getOfflineSerial(), configuration.getOfflineToken().getSerialNumber());
        assertEquals(FmcTokenUsageEnum.ONLINE, configuration.getDefaultToken().getUsage());
        assertEquals(server.getUrl(), ConfigStorage.getConfiguration(false).getTransactionMasses().get(0).getUrl());

        assertTrue(server.verifyOtp(server.getOfflineSerial(), OcraUtils.DEFAULT_SUITE, manager.generateOTPValue(PIN)));
        // The server rejects an OTP made with a PIN other than the provisioning one.
        assertFalse(server.verifyOtp(server.getOfflineSerial(), OcraUtils.DEFAULT_SUITE,
                manager.generateOTPValue("9999".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void withoutAClientCodeTheConfiguredMassesAreUsed() throws Exception {
        // No MDS answers: the masses come from the configuration.
        FmcIWSHandler handler = start("http://127.0.0.1:1", "http://127.0.0.1:1", server.getUrl() + "||");
        // A null client code still completes the three provisioning steps.
        handler.getActivationCode(null);
        handler.getProvisioningPinPolicy();
        handler.verifyProvisioning(PIN);
        assertNotNull(FmcManager.getFmcManager().getFmcConfiguration().getOnlineToken());
    }

    @Test
    public void errorsOfTheServerAndOfTheCallOrderReachTheCaller() throws Exception {
        FmcIWSHandler handler = start("v1.6");
        // Before an activation code has been fetched, the later steps fail the state check.
        assertThrows(IllegalStateException.class, handler::getProvisioningPinPolicy);
        assertThrows(IllegalStateException.class, () -> handler.verifyProvisioning(PIN));
        // An unknown client code is refused by the server with 1010.
        assertEquals(1010, assertThrows(FmcCodeException.class, () -> handler.getActivationCode("0000")).getCode());

        handler.getActivationCode(CLIENT_CODE);
        // Verifying without first fetching the PIN policy is refused as well.
        assertThrows(IllegalStateException.class, () -> handler.verifyProvisioning(PIN));
        // A session that the server no longer knows is dropped; provisioning opens no new one, so
        // the retry ends in the state check.
        int port = server.getPort();
        server.stop();
        server = StandInServer.start(port, 0);
        assertThrows(IllegalStateException.class, handler::getProvisioningPinPolicy);
    }

    @Test
    public void aRefusedConnectionGivesConnectionFailed() throws Exception {
        String closed = "http://127.0.0.1:1";
        FmcIWSHandler handler = start(closed, closed, closed + "||");
        assertEquals(ErrorCode.ERROR_CONNECTION_FAILED.getCode(),
                assertThrows(FmcCodeException.class, () -> handler.getActivationCode(CLIENT_CODE)).getCode());
    }

    @Test
    public void theSecondMdsFallsBackToTheFirstWhenSslFails() throws Exception {
        // The second MDS is the HTTPS address. The activation code still arrives through the
        // first, plain one.
        FmcIWSHandler handler = start(server.getUrl(), server.getHttpsUrl(), server.getUrl() + "||");
        assertEquals(8, handler.getActivationCode(CLIENT_CODE).length());
    }

    @Test
    public void aPinnedHttpsMassIsUsedOnlyWithItsCertificate() throws Exception {
        // The MASS entry takes the form url|certificate|, which pins the HTTPS MASS to that
        // certificate, and provisioning succeeds.
        FmcIWSHandler handler = start(server.getUrl(), server.getUrl(), server.getHttpsUrl() + "|" + server.getCertificate() + "|");
        provision(handler);

        StandInServer other = StandInServer.start(0, 0);
        try {
            // With the pin set to another server's certificate, the connection fails with
            // ERROR_CERTIFICATE_VALIDATION_FAILED.
            FmcIWSHandler pinnedToOther = start(server.getUrl(), server.getUrl(), server.getHttpsUrl() + "|" + other.getCertificate() + "|");
            assertEquals(ErrorCode.ERROR_CERTIFICATE_VALIDATION_FAILED.getCode(),
                    assertThrows(FmcCodeException.class, () -> pinnedToOther.getActivationCode(null)).getCode());
        } finally {
            other.stop();
        }
    }

    @Test
    public void theMassListOfADnsNameIsStoredOnceProvisioned() throws Exception {
        FmcIWSHandler handler = start("v1.6");
        provision(handler);
        String localhost = server.getUrl().replace("127.0.0.1", "localhost");
        // The MASS URL the server reports is changed to use localhost, so the stored value can be
        // told apart from the original.
        server.setMassUrl(localhost);
        try {
            handler.getMassListForDnsName("standin.local");
        } finally {
            // The static server is shared by the whole class, so its MASS URL is put back even if
            // the lookup fails.
            server.setMassUrl(server.getUrl());
        }
        assertEquals(localhost, ConfigStorage.getConfiguration(false).getProvisioningMasses().get(0).getUrl());
        // An unknown DNS name is refused with 1010.
        assertEquals(1010, assertThrows(FmcCodeException.class, () -> handler.getMassListForDnsName("unknown.local")).getCode());
    }
}
