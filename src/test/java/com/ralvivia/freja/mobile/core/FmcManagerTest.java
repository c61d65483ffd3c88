/*
 * Tests FmcManager's start-up and its local operations on a Robolectric application context: first
 * start, migration of older stored files, bounds checks on configuration updates, offline OTP and
 * offline transaction signing, and clearing of stored and session state. Every test starts from an
 * empty ConfigStorage cache and a reset SessionManager. Tokens are written straight through
 * ConfigStorage instead of being provisioned. Their keys are wrapped under hmacSha256(serial,
 * PIN), so the manager can unwrap them only when it is given the same PIN.
 */
package com.ralvivia.freja.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth.Base64Util;
import app.auth.ClientConfig;
import app.auth.CommonUtils;
import app.auth.ConfigStorage;
import app.auth.CryptoFacade;
import app.auth.KeyType;
import app.auth.MacAlgorithm;
import app.auth.HexUtil;
import app.auth.OcraUtils;
import app.auth.TokenRecord;

import com.ralvivia.freja.mobile.core.configuration.FmcConfiguration;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class FmcManagerTest {

    /**
     * The same bytes wrap the keys in storeToken and unwrap them in the manager calls, so any
     * other PIN yields a different result.
     */
    private static final byte[] PIN = "1234".getBytes(StandardCharsets.UTF_8);
    /**
     * Suite recorded in each token this class stores.
     */
    private static final String SUITE = "OCRA-1:HOTP-SHA256-8:QA64";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this, configuration or tokens cached by an earlier test could be returned from
        // memory instead of being read from the files.
        ConfigStorage.clearCache();
        // SessionManager is a singleton, so entries left by an earlier test, such as
        // ACTIVE_SESSION, would otherwise still be present.
        SessionManager.getInstance().reset();
    }

    /**
     * Stores a token whose key (32 bytes of the given value) is wrapped under the PIN hash.
     */
    private byte[] storeToken(String serial, FmcTokenUsageEnum usage, int keyByte) throws Exception {
        byte[] key = new byte[32];
        java.util.Arrays.fill(key, (byte) keyByte);
        // The key is 32 copies of keyByte, so keyByte 1 gives 0x01 repeated 32 times. It is
        // AES-256 encrypted under the PIN-derived value that later tests also pass to
        // OcraUtils.generate, which makes the expected OTP computable in the test.
        byte[] wrapped = CryptoFacade.encryptBlocks(CommonUtils.hmacSha256(serial, PIN), key, KeyType.AES_256);
        ConfigStorage.saveToken(new TokenRecord(serial, usage, SUITE, wrapped, "icv"));
        // The wrapped bytes are returned so that callers can compare them with what ConfigStorage
        // reads back.
        return wrapped;
    }

    private void writeFile(String name, Properties properties) throws Exception {
        // The file goes into the app's files directory, where the migration test shows the library
        // reading "fmcConfiguration" and "fmcTokenOffline" under exactly these names.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            properties.store(out, "");
        }
    }

    @Test
    public void firstStartCopiesTheDefaultConfigurationWithAUdidThatLaterStartsKeep() throws Exception {
        // No configuration file exists yet, so setContext stores the default one. The assertions
        // show it carries application version 1.6.0, a generated UDID and one provisioning MASS.
        FmcManager.setContext(context);
        ClientConfig stored = ConfigStorage.getConfiguration(true);
        assertEquals("1.6.0", stored.getApplicationVersion());
        assertNotNull(stored.getUdid());
        assertEquals(1, stored.getProvisioningMasses().size());
        assertNotNull(FmcManager.getFmcManager().getFmcSession());

        // A second start must find the stored file and keep it, so the UDID does not change.
        FmcManager.setContext(context);
        assertEquals(stored.getUdid(), ConfigStorage.getConfiguration(true).getUdid());
    }

    @Test
    public void getFmcManagerBeforeSetContextFails() throws Exception {
        // context is a static field, so clearing it by reflection brings back the state before any
        // setContext, whatever earlier tests did.
        Field field = FmcManager.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, null);
        FmcInternalException e = assertThrows(FmcInternalException.class, FmcManager::getFmcManager);
        assertEquals("Please call 'setContext' method in advance", e.getMessage());
    }

    @Test
    public void olderStoredConfigurationIsMigratedOnStart() throws Exception {
        Properties config = new Properties();
        config.setProperty("config.applicationVersion", "1.0.0");
        config.setProperty("config.configurationVersion", "1.0.0");
        config.setProperty("config.udid", "old-udid");
        config.setProperty("config.connectionTimeout", "30");
        config.setProperty("config.provisioningMasses", "127.0.0.1:9||");
        config.setProperty("config.transactionMasses", "http://127.0.0.1:9||");
        writeFile("fmcConfiguration", config);
        byte[] wrapped = new byte[32];
        wrapped[0] = 7;
        Properties token = new Properties();
        token.setProperty("serialNumber", "MOF1");
        // The old token file names its usage "vpn" and stores the wrapped key as plain Base64,
        // without the fixed-key layer that current files carry.
        token.setProperty("usage", "vpn");
        token.setProperty("ocraSuite", SUITE);
        token.setProperty("key", Base64Util.encode(wrapped));
        writeFile("fmcTokenOffline", token);

        FmcManager.setContext(context);

        ClientConfig migrated = ConfigStorage.getConfiguration(true);
        assertEquals("1.6.0", migrated.getApplicationVersion());
        assertEquals("1.6.0", migrated.getConfigurationVersion());
        assertEquals("old-udid", migrated.getUdid());
        assertEquals("https://127.0.0.1:9", migrated.getProvisioningMasses().get(0).getUrl());
        assertEquals("http://127.0.0.1:9", migrated.getTransactionMasses().get(0).getUrl());
        // The stored value "30" is not kept. After migration the connection timeout is 5000 ms and
        // the read timeout is 12000 ms.
        assertEquals(5000L, migrated.getConnectionTimeout());
        assertEquals(12000L, migrated.getReadTimeout());
        TokenRecord offline = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, true);
        // Through getToken the record holds the same wrapped bytes that were in the old file.
        assertArrayEquals(wrapped, offline.getKey());
        Properties stored = ConfigStorage.loadTokenProperties(FmcTokenUsageEnum.OFFLINE);
        assertEquals("offline", stored.getProperty("usage"));
        // On disk the migrated file now says "offline", and its key field is those wrapped bytes
        // encrypted once more under CryptoFacade's fixed key. getToken removes that layer, as the
        // line above shows.
        assertArrayEquals(wrapped, CryptoFacade.decrypt(CryptoFacade.getFixedKey(), Base64Util.decode(stored.getProperty("key")), KeyType.AES_256));
    }

    @Test
    public void updateConfigurationStoresBoundTimeoutsAndRefusesOthers() throws Exception {
        FmcManager.setContext(context);
        // The token is stored before getFmcManager, and the configuration still reports it as
        // existing.
        storeToken("MOF1", FmcTokenUsageEnum.OFFLINE, 1);
        FmcManager manager = FmcManager.getFmcManager();

        FmcConfiguration configuration = manager.getFmcConfiguration();
        assertTrue(configuration.existsOfflineToken());
        assertFalse(configuration.existsOnlineToken());
        configuration.setDefaultToken(FmcTokenUsageEnum.OFFLINE);
        configuration.setConnectionTimeout(2000);
        configuration.setReadTimeout(100000);
        // A connection timeout of 2000 and a read timeout of 100000 are both accepted. Connection
        // timeouts of 1999 and 100001 are refused below, so the accepted range is 2000 to 100000
        // inclusive.
        manager.updateConfiguration(configuration);
        assertEquals(2000L, manager.getFmcConfiguration().getConnectionTimeout());
        assertEquals(FmcTokenUsageEnum.OFFLINE, manager.getFmcConfiguration().getDefaultToken().getUsage());
        configuration.setConnectionTimeout(100000);
        manager.updateConfiguration(configuration);
        assertEquals(100000L, manager.getFmcConfiguration().getConnectionTimeout());

        configuration.setConnectionTimeout(1999);
        assertThrows(FmcInternalException.class, () -> manager.updateConfiguration(configuration));
        configuration.setConnectionTimeout(100001);
        assertThrows(FmcInternalException.class, () -> manager.updateConfiguration(configuration));
        configuration.setConnectionTimeout(3000);
        configuration.setReadTimeout(-1);
        // A negative read timeout is refused even though the connection timeout of 3000 is within
        // range.
        assertThrows(FmcInternalException.class, () -> manager.updateConfiguration(configuration));
        // Refused updates leave the stored values alone: both timeouts are still the 100000 stored
        // earlier.
        assertEquals(100000L, manager.getFmcConfiguration().getConnectionTimeout());
        assertEquals(100000L, manager.getFmcConfiguration().getReadTimeout());
    }

    @Test
    public void offlineOtpAndOfflineTransactionUseTheStoredTokens() throws Exception {
        FmcManager.setContext(context);
        FmcManager manager = FmcManager.getFmcManager();
        // With no offline token stored, the call fails with this message.
        assertEquals("There is no OFFLINE token provisioned.",
                assertThrows(FmcInternalException.class, () -> manager.generateOTPValue(PIN)).getMessage());
        storeToken("MOF1", FmcTokenUsageEnum.OFFLINE, 1);
        // Different key bytes (1 and 2) make OTPs from the offline token and the online token
        // differ.
        storeToken("MON1", FmcTokenUsageEnum.ONLINE, 2);
        TokenRecord offline = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, false);
        TokenRecord online = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false);

        String otp = manager.generateOTPValue(PIN);
        assertEquals(8, otp.length());
        // The expected value is built separately from the offline record with
        // OcraUtils.DEFAULT_SUITE as the challenge. If the manager used the wrong token or derived
        // the unwrap key differently, the two would not match.
        assertEquals(OcraUtils.generate(offline, OcraUtils.DEFAULT_SUITE, 0, CommonUtils.hmacSha256("MOF1", PIN), false), otp);
        // Another PIN derives another unwrap key, so the call still returns an OTP, just a
        // different one.
        assertNotEquals(otp, manager.generateOTPValue("4321".getBytes(StandardCharsets.UTF_8)));

        String text = "Pay 100 to Bob";
        // The challenge is the hex of the text's HMAC_SHA256 digest. The expected answer uses the
        // online record (MON1), which shows that offline transactions are signed with the online
        // token.
        String question = HexUtil.encode(CryptoFacade.digest(text.getBytes(StandardCharsets.UTF_8), MacAlgorithm.HMAC_SHA256));
        assertEquals(OcraUtils.generate(online, question, 0, CommonUtils.hmacSha256("MON1", PIN), false),
                manager.approveOfflineTransaction(text, PIN));
        // A different text gives a different digest and therefore a different answer.
        assertNotEquals(manager.approveOfflineTransaction(text, PIN), manager.approveOfflineTransaction("Pay 1000 to Bob", PIN));

        // Both input checks throw FmcInternalException with these exact messages.
        assertEquals("pinNumber = null.", assertThrows(FmcInternalException.class, () -> manager.generateOTPValue(null)).getMessage());
        assertEquals("transaction text is either null or empty.",
                assertThrows(FmcInternalException.class, () -> manager.approveOfflineTransaction("", PIN)).getMessage());
    }

    @Test
    public void deleteConfigAndRestartDropStoredAndCachedState() throws Exception {
        FmcManager.setContext(context);
        byte[] wrapped = storeToken("MON1", FmcTokenUsageEnum.ONLINE, 3);
        storeToken("MOF1", FmcTokenUsageEnum.OFFLINE, 4);
        assertArrayEquals(wrapped, ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false).getKey());
        Properties file = ConfigStorage.loadTokenProperties(FmcTokenUsageEnum.ONLINE);
        // ConfigStorage hands back the wrapped key, while the file holds it under a further
        // fixed-key encryption.
        assertArrayEquals(wrapped, CryptoFacade.decrypt(CryptoFacade.getFixedKey(), Base64Util.decode(file.getProperty("key")), KeyType.AES_256));

        SessionManager.getInstance().put(SessionManager.SessionKey.ACTIVE_SESSION, "session");
        // restart clears the session entries that were put before it.
        FmcManager.getFmcManager().restart();
        assertNull(SessionManager.getInstance().get(SessionManager.SessionKey.ACTIVE_SESSION));

        FmcManager.deleteConfig();
        assertNull(ConfigStorage.getConfiguration(false));
        assertNull(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false));
        // Once the configuration is gone, a second deleteConfig throws.
        assertThrows(FmcInternalException.class, FmcManager::deleteConfig);

        // An offline token that was never saved does not keep the online one on disk.
        FmcManager.setContext(context);
        storeToken("MON2", FmcTokenUsageEnum.ONLINE, 5);
        FmcManager.deleteConfig();
        assertNull(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false));
    }
}
