/*
 * Migrates the stored client configuration to the configuration version in the bundled default.
 * update compares the two versions. When the default is newer, it first merges in property keys
 * the stored configuration lacks and adopts the default's version number. It then runs each
 * per-version step whose version is at or above the stored starting version, in ascending order.
 * The steps that change the configuration fetch it from ConfigStorage again and save it back, so
 * each sees the earlier writes; the 1.6.0 step rewrites the stored token keys instead.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class ConfigUpdateManager {

    private static final String LOG_TAG = ConfigUpdateManager.class.getSimpleName();

    private static final ConfigUpdateManager INSTANCE = new ConfigUpdateManager();

    public static void update() throws FmcInternalException {
        ClientConfig cfg = ConfigStorage.getConfiguration(true);
        String configVersion = cfg.getConfigurationVersion();

        FmcLogManager.d(LOG_TAG, "started configuration update manager");
        // An absent or blank stored version skips migration entirely, so the default is neither
        // compared nor merged in that case.
        if (configVersion == null || configVersion.trim().isEmpty()) {
            return;
        }
        ClientConfig defaultCfg = ConfigStorage.loadDefaultConfiguration();
        String defaultVersion = defaultCfg.getConfigurationVersion();
        FmcLogManager.d(LOG_TAG, "Configuration version: [currentVersion: " + configVersion + ",  defaultArchiveVersion: " + defaultVersion + "]");

        // Newer means strictly newer, so equal versions skip all steps; a stored 1.3.0 against a
        // default of 1.6.0 proceeds.
        if (CommonUtils.isNewerVersion(defaultVersion, configVersion)) {
            FmcLogManager.i(LOG_TAG, "Configuration updating from version: " + configVersion + ", to version: " +
                    defaultVersion + " in progress....");
            Properties currentConfigProps = cfg.toProperties();
            Properties defaultConfigProps = defaultCfg.toProperties();
            // Merging saves the result, including the default's configuration version, so the
            // stored version changes here; the checks below still use configVersion, read before
            // this call, to choose which steps run.
            copyNewProperties(defaultConfigProps, currentConfigProps);

            // A step runs when the starting version is at or below its version: starting from
            // 1.3.0 runs the 1.3.0 log, 1.4.0, the 1.5.0 log and 1.6.0, but not 1.1.0 or 1.2.0;
            // starting from 1.0.0 runs them all.
            if (CommonUtils.isNotOlderVersion("1.1.0", configVersion)) {
                applyVersion110Changes();
            }

            if (CommonUtils.isNotOlderVersion("1.2.0", configVersion)) {
                applyVersion120Changes();
            }

            // Versions 1.3.0 and 1.5.0 only log; they change no stored data.
            if (CommonUtils.isNotOlderVersion("1.3.0", configVersion)) {
                FmcLogManager.i(LOG_TAG, "No config changes in version 1.3.0");
            }

            if (CommonUtils.isNotOlderVersion("1.4.0", configVersion)) {
                applyVersion140Changes();
            }

            if (CommonUtils.isNotOlderVersion("1.5.0", configVersion)) {
                FmcLogManager.i(LOG_TAG, "\t   Added second certificate as configuration parameter for internal mass. Default value is empty string.\n" +
                        "\t  Configuration changes for conf version 1.5.0 applied");
            }

            if (CommonUtils.isNotOlderVersion("1.6.0", configVersion)) {
                applyVersion160Changes();
            }

            FmcLogManager.i(LOG_TAG, "Configuration file updated to version: " + defaultVersion);
        }

        FmcLogManager.d(LOG_TAG, "configuration update manager finished");
    }

    private static void copyNewProperties(Properties target, Properties source) throws FmcInternalException {
        // Iterates the default's keys: target is the default configuration, and source is the
        // stored one, which is modified in place and then saved.
        Enumeration<?> targetE = target.propertyNames();
        while (targetE.hasMoreElements()) {
            String key = (String) targetE.nextElement();
            String value = target.getProperty(key);
            // Missing keys take the default value, while keys the stored configuration already has
            // keep their stored value.
            if (source.getProperty(key) == null) {
                source.put(key, value);
                FmcLogManager.i(LOG_TAG, "added property: " + key + " with value: " + value);
            }
            // The configuration version is the one key always overwritten by the default, whether
            // or not it was already present.
            if (key.equals("config.configurationVersion")) {
                source.put(key, value);
                FmcLogManager.i(LOG_TAG,  "changed configuration version to: " + value);
            }
        }

        // The merged properties are rebuilt into a ClientConfig and saved before any version step
        // reads the configuration again.
        ClientConfig cfg = ClientConfig.load(source);
        ConfigStorage.saveConfiguration(cfg);
    }

    private static void applyVersion110Changes() throws FmcInternalException {
        FmcLogManager.d(LOG_TAG, "Updating changes for configuration version 1.1.0");

        ClientConfig config = ConfigStorage.getConfiguration(true);

        List<MdsEndpoint> provisionBootstrapMassesNew = new ArrayList<>();
        for (MdsEndpoint provisionBootstrapMass : config.getProvisioningMasses()) {
            if (!provisionBootstrapMass.getUrl().startsWith("https://") && !provisionBootstrapMass.getUrl().startsWith("http://")) {
                provisionBootstrapMassesNew.add(new MdsEndpoint("https://" + provisionBootstrapMass.getUrl(), provisionBootstrapMass.getCertificate(), provisionBootstrapMass.getSecondCertificate(), provisionBootstrapMass.getFlow()));
            } else {
                provisionBootstrapMassesNew.add(provisionBootstrapMass);
            }
        }

        config.setProvisioningMasses(provisionBootstrapMassesNew);

        List<MdsEndpoint> bootstrapMassesToCollectNew = new ArrayList<>();
        // The same scheme rule is applied to the transaction endpoints.
        for (MdsEndpoint transactionBootstrapMass : config.getTransactionMasses()) {
            if (!transactionBootstrapMass.getUrl().startsWith("https://") && !transactionBootstrapMass.getUrl().startsWith("http://")) {
                bootstrapMassesToCollectNew.add(new MdsEndpoint("https://" + transactionBootstrapMass.getUrl(),
                        transactionBootstrapMass.getCertificate(),
                        transactionBootstrapMass.getSecondCertificate(),
                        transactionBootstrapMass.getFlow()));
            } else {
                bootstrapMassesToCollectNew.add(transactionBootstrapMass);
            }
        }

        config.setTransactionMasses(bootstrapMassesToCollectNew);
        ConfigStorage.saveConfiguration(config);

        // The offline token, when present, is read and saved back with no changes made here, so it
        // is stored again through saveToken.
        TokenRecord offlinePref = ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, false);
        if (offlinePref != null) {
            ConfigStorage.saveToken(offlinePref);
        }

        FmcLogManager.d(LOG_TAG, "\t   configuration changes for conf version 1.1.0 applied");
    }

    private static void applyVersion120Changes() throws FmcInternalException {
        FmcLogManager.d(LOG_TAG, "Updating changes for configuration version 1.2.0");

        ClientConfig cfg = ConfigStorage.getConfiguration(true);
        // Overrides the stored connection timeout with 5000, whatever its previous value.
        cfg.setConnectionTimeout(5000L);
        ConfigStorage.saveConfiguration(cfg);

        FmcLogManager.d(LOG_TAG, "\t   configuration changes for conf version 1.2.0 applied");
    }


    private static void applyVersion140Changes() throws FmcInternalException {
        FmcLogManager.d(LOG_TAG, "Updating changes for configuration version 1.4.0");

        ClientConfig cfg = ConfigStorage.getConfiguration(true);
        // Overrides the stored read timeout with 12000, whatever its previous value.
        cfg.setReadTimeout(12000L);
        ConfigStorage.saveConfiguration(cfg);

        FmcLogManager.d(LOG_TAG, "\t   configuration changes for conf version 1.4.0 applied");

    }

    private static void applyVersion160Changes() throws FmcInternalException {
        FmcLogManager.d(LOG_TAG, "Updating changes for configuration version 1.6.0");

        // Offline and online token properties are handled separately; a null result for either is
        // skipped.
        Properties pref = ConfigStorage.loadTokenProperties(FmcTokenUsageEnum.OFFLINE);
        if (pref != null) {
            reencryptKey(pref);
        }
        pref = ConfigStorage.loadTokenProperties(FmcTokenUsageEnum.ONLINE);
        if (pref != null) {
            reencryptKey(pref);
        }
        FmcLogManager.d(LOG_TAG, "\t   configuration changes for conf version 1.6.0 applied");
    }

    private static void reencryptKey(Properties properties) throws FmcInternalException {
        byte[] keyBytes = null;
        try {
            // The stored "key" property is Base64-decoded, encrypted under
            // CryptoFacade.getFixedKey as AES-256, and written back as a string; a missing key
            // property makes Base64Util.decode throw.
            keyBytes = Base64Util.decode(properties.getProperty("key"));
            String fixedEncryptedKey = CryptoFacade.encryptToString(CryptoFacade.getFixedKey(), keyBytes, KeyType.AES_256);
            properties.remove("key");
            properties.setProperty("key", fixedEncryptedKey);
            // The edited properties are parsed into a TokenRecord and saved, replacing the stored
            // token.
            TokenRecord token = TokenRecord.load(properties);
            ConfigStorage.saveToken(token);
        } finally {
            // The plain key bytes are overwritten whether or not encryption and saving succeed; if
            // decoding failed, keyBytes is null and wipe does nothing.
            CommonUtils.wipe(keyBytes);
        }
    }
}
