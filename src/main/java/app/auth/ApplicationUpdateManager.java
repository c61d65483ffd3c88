/*
 * Brings the stored configuration up to the application version bundled as the default
 * configuration. update first repairs one known bad stored state. It then compares the default's
 * application version with the stored one. When the default is newer, it runs
 * ConfigUpdateManager.update and saves the new application version with a protocol TTL of zero.
 * All reads and writes go through ConfigStorage, so the repair must be saved before the comparison
 * reads the stored version.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.util.Properties;

public class ApplicationUpdateManager {

    private static final String LOG_TAG = ApplicationUpdateManager.class.getSimpleName();

    public static void update() throws FmcInternalException {
        FmcLogManager.d(LOG_TAG, "started application update manager");

        // Runs first because a stored application version of the literal text "applicationVersion"
        // splits into one token, so isNewerVersion below would throw a validation exception
        // instead of comparing.
        fixConfigurationVersion();

        ClientConfig defaultCfg = ConfigStorage.loadDefaultConfiguration();
        String archiveApplicationVersion = defaultCfg.getApplicationVersion();
        String currentAppVersion = ConfigStorage.getConfiguration(false).getApplicationVersion();
        FmcLogManager.d(LOG_TAG, "Application version: [currentVersion: " + currentAppVersion + ",  archiveApplicaitonVersion: " +
                archiveApplicationVersion + "]");

        // Example: archive 1.2.0 against stored 1.1.5 compares 1 with 1, then 2 > 1, and returns
        // true; equal versions return false, so nothing is rewritten.
        if (CommonUtils.isNewerVersion(archiveApplicationVersion, currentAppVersion)) {
            FmcLogManager.d(LOG_TAG, "Application updating from version: " + currentAppVersion + ", to version: " +
                    archiveApplicationVersion + " in progress....");
            // Configuration migration runs before the application version is written, and the
            // configuration is fetched again afterwards so the setters below act on what the
            // migration saved.
            ConfigUpdateManager.update();
            ClientConfig cfg = ConfigStorage.getConfiguration(true);
            cfg.setApplicationVersion(archiveApplicationVersion);
            cfg.setProtocolTtl(0L);
            ConfigStorage.saveConfiguration(cfg);
            FmcLogManager.i(LOG_TAG, "Application updated to version: " + archiveApplicationVersion);
        }
    }

    private static void fixConfigurationVersion() throws FmcInternalException {

        ClientConfig cfg = ConfigStorage.getConfiguration(false);
        FmcLogManager.v(LOG_TAG, "[1]Configuration fix in app version: #" + cfg.getApplicationVersion() + "# and configuration version: #" +
                cfg.getConfigurationVersion() + "#");

        // Only this exact pair, the placeholder text "applicationVersion" with configuration
        // version 2.1.0, is rewritten; any other stored values pass through untouched.
        if ("applicationVersion".equals(cfg.getApplicationVersion()) && "2.1.0".equals(cfg.getConfigurationVersion())) {
            FmcLogManager.d(LOG_TAG, "Start configuration fix in app version: " +
                    cfg.getApplicationVersion() + " and configuration version: " +
                    cfg.getConfigurationVersion());

            FmcLogManager.d(LOG_TAG, "Try to set application version to 1.0.0 and configuration version to: 1.0.0");

            // Edits go through the Properties form and ClientConfig.load, so every other key keeps
            // its stored value while these three are replaced.
            Properties props = cfg.toProperties();
            props.setProperty("config.applicationVersion", "1.0.0");
            props.setProperty("config.configurationVersion", "1.0.0");
            props.setProperty("config.connectionTimeout", "30");

            ClientConfig fixedCfg = ClientConfig.load(props);
            ConfigStorage.saveConfiguration(fixedCfg);

            FmcLogManager.d(LOG_TAG, "Configuration version set to: 1.0.0");
        }
    }
}
