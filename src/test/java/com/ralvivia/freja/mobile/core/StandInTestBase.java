package com.ralvivia.freja.mobile.core;

import android.content.Context;

import app.auth.ClientConfig;
import app.auth.ConfigStorage;

import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.wsHandler.FmcIWSHandler;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import standin.StandInServer;

/**
 * Runs the stand-in server for a test class and starts the library against it, as an app does.
 */
public abstract class StandInTestBase {

    protected static final byte[] PIN = "1234".getBytes(StandardCharsets.UTF_8);
    protected static final String CLIENT_CODE = "1234";

    protected static StandInServer server;

    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetLibrary() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigStorage.clearCache();
        SessionManager.getInstance().reset();
        server.setSupportedVersions("v1.1", "v1.2", "v1.3", "v1.4", "v1.5", "v1.6");
    }

    /**
     * Stores the default configuration with the given MDS endpoints and masses, then starts the
     * library, which negotiates the protocol version with the masses.
     */
    protected FmcIWSHandler start(String mds, String mds2, String masses) throws Exception {
        ConfigStorage.initialize(context);
        Properties properties = ConfigStorage.loadDefaultConfiguration().toProperties();
        properties.setProperty("config.udid", "test-udid");
        properties.setProperty("config.mdsEndpoint", mds);
        properties.setProperty("config.mdsEndpoint2", mds2);
        properties.setProperty("config.provisioningMasses", masses);
        properties.setProperty("config.transactionMasses", masses);
        ConfigStorage.saveConfiguration(ClientConfig.load(properties));
        FmcManager.setContext(context);
        return FmcManager.getFmcManager().getFmcWSHandler();
    }

    /**
     * Starts against the stand-in with the versions it supports.
     */
    protected FmcIWSHandler start(String... versions) throws Exception {
        server.setSupportedVersions(versions);
        return start(server.getUrl(), server.getUrl(), server.getUrl() + "||");
    }

    protected void provision(FmcIWSHandler handler) throws Exception {
        handler.getActivationCode(CLIENT_CODE);
        handler.getProvisioningPinPolicy();
        handler.verifyProvisioning(PIN);
    }
}
