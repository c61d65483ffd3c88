/*
 * Persists the client configuration and the online and offline token records as UTF-8 properties
 * files in the app's files directory, and reads a default configuration from the assets.
 * Everything is static, and initialize must run before any other call because every read and write
 * goes through the stored Context and directory. Reads go through getConfiguration and getToken,
 * which keep the parsed object in a static field until a save, clearCache or a full delete drops
 * it. A forced reload reads disk without touching that cache. Saves all go through
 * writeProperties, which writes through AtomicFile under one shared lock.
 */
package app.auth;

import android.content.Context;
import android.util.AtomicFile;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Loads, caches and saves the default configuration, the configuration and the tokens.
 */
public class ConfigStorage {

    /**
     * Name of the configuration file in the files directory; loadConfiguration, saveConfiguration
     * and deleteConfigurationFiles all use it.
     */
    private static final String FMC_CONFIGURATION_FILENAME = "fmcConfiguration";
    /**
     * Token file names are this prefix plus Online or Offline, built the same way in loadToken,
     * loadTokenProperties, saveToken and deleteConfigurationFiles; changing one place alone would
     * split reads from writes.
     */
    private static final String FMC_TOKEN_FILENAME_PREFIX = "fmcToken";
    /**
     * Asset read by loadDefaultConfiguration; nothing here writes to it.
     */
    private static final String FMC_CONFIGURATION_DEFAULT_FILENAME = "fmcConfiguration.properties";
    private static final String TAG = ConfigStorage.class.getSimpleName();
    /**
     * Serializes writeProperties so that two saves never write at once; reads and the cache fields
     * are not guarded by it.
     */
    private static final Object lock = new Object();
    private static File applicationDir = null;
    /**
     * Parsed caches, where null means not yet loaded. A missing file also loads as null, so an
     * absent file is checked again on every call.
     */
    private static TokenRecord fmcTokenOffline = null;
    private static TokenRecord fmcTokenOnline = null;
    private static ClientConfig fmcConfiguration = null;
    /**
     * Set by initialize; it stays null until then.
     */
    private static Context context;

    /**
     * Stores the application context and resolves the files directory
     *
     * @param context application context
     */
    public static void initialize(final Context context) {

        ConfigStorage.context = context;

        // The context is already stored when getFilesDir is tried, so a failure here leaves
        // context set and applicationDir null, and the error is only logged.
        try {
            applicationDir = context.getFilesDir();
            FmcLogManager.d(TAG, "applicationDir: " + applicationDir);
        } catch (final Exception e) {
            FmcLogManager.e(TAG, "Cannot initialize application Dir", e);
        }
    }

    /**
     * Clear cached files
     */
    public static void clearCache() {
        // Only the in-memory copies are dropped; the files stay, so the next get reads them again
        // from disk.
        fmcTokenOffline = null;
        fmcTokenOnline = null;
        fmcConfiguration = null;
    }

    /**
     * Retrieve configuration ('fmcConfiguration')
     *
     * @param forceReload re-read on disk
     */
    public static ClientConfig getConfiguration(final boolean forceReload) throws FmcInternalException {

        // A forced reload returns a fresh object but leaves the cached one as it was, so later
        // non-forced calls still return the old cache.
        if (forceReload) {

            return loadConfiguration();
        }

        // When the file is absent, loadConfiguration returns null and the cache stays empty, so
        // every later call checks the disk again.
        if (fmcConfiguration == null) {

            fmcConfiguration = loadConfiguration();
        }

        return fmcConfiguration;
    }

    /**
     * Reads default configuration from assets
     */
    public static ClientConfig loadDefaultConfiguration() throws FmcInternalException {

        FmcLogManager.d(TAG, "loading default configuration file: " + FMC_CONFIGURATION_DEFAULT_FILENAME);

        InputStream inputStream = null;
        try {
            // The asset comes from the APK rather than the files directory, so saveConfiguration
            // never changes it. Only this open can reach the IOException branch, because
            // readProperties wraps its own failures in FmcInternalException, which passes straight
            // through.
            inputStream = context.getAssets().open(FMC_CONFIGURATION_DEFAULT_FILENAME);
            return parseConfiguration(inputStream);
        } catch (IOException ex) {
            throw new FmcInternalException("There is no 'default configuration' file.");
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Save configuration ('fmcConfiguration')
     *
     * @param clientConfig configuration to be saved to disk
     */
    public static void saveConfiguration(final ClientConfig clientConfig) throws FmcInternalException {

        FmcLogManager.d(TAG, "saving configuration file: " + FMC_CONFIGURATION_FILENAME);

        // Clearing the cache first makes the next getConfiguration re-read from disk, whether this
        // write succeeds or throws.
        fmcConfiguration = null; // clear cache

        writeProperties(clientConfig.toProperties(), FMC_CONFIGURATION_FILENAME);

        FmcLogManager.d(TAG, "configuration saved to file: " + FMC_CONFIGURATION_FILENAME);
    }

    /**
     * Reads configuration from the files directory; null if the file does not exist
     */
    private static ClientConfig loadConfiguration() throws FmcInternalException {

        FileInputStream inputStream = null;

        try {

            FmcLogManager.d(TAG, "loading configuration file: " + FMC_CONFIGURATION_FILENAME);

            final File file = new File(applicationDir, FMC_CONFIGURATION_FILENAME);

            // A missing file is a normal state and yields null rather than an error; the
            // FileNotFoundException branch is reached only if the open fails after this check has
            // passed.
            if (!file.exists()) {

                return null;
            }

            // openFileInput resolves the name in the same files directory as applicationDir, so
            // the check and the open refer to one file.
            inputStream = context.openFileInput(FMC_CONFIGURATION_FILENAME);

            return parseConfiguration(inputStream);

        } catch (final FileNotFoundException ex) {

            throw new FmcInternalException("File: " + FMC_CONFIGURATION_FILENAME + " not found", ex);
        } finally {

            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Parses ClientConfig from inputStream
     */
    private static ClientConfig parseConfiguration(InputStream inputStream) throws FmcInternalException {

        final Properties properties = readProperties(inputStream);

        final ClientConfig cc = ClientConfig.load(properties);

        // Logging runs on every successful parse, whether the source is the assets or the files
        // directory.
        cc.logConfiguration();

        return cc;
    }

    /**
     * Returns the cached token for the usage, or reads it from disk
     */
    public static TokenRecord getToken(FmcTokenUsageEnum usage, final boolean forceReload) throws FmcInternalException {

        // A forced reload bypasses the cache for either usage and does not update it.
        if (forceReload) {

            return loadToken(usage);
        }

        // Each usage has its own cache slot, so loading one never fills or clears the other.
        // Example: two calls of getToken(ONLINE, false) read fmcTokenOnline from disk once,
        // provided the file exists.
        if (FmcTokenUsageEnum.ONLINE == usage) {

            if (fmcTokenOnline != null) {

                return fmcTokenOnline;
            }

            fmcTokenOnline = loadToken(usage);

            return fmcTokenOnline;

        } else if (FmcTokenUsageEnum.OFFLINE == usage) {

            if (fmcTokenOffline != null) {

                return fmcTokenOffline;
            }

            fmcTokenOffline = loadToken(usage);

            return fmcTokenOffline;
        } else {

            // Any other usage value ends here with an exception, a null one included.
            throw new FmcInternalException("Token usage must be ONLINE or OFFLINE.");
        }
    }

    /**
     * Performs the same file lookup as loadToken but returns the raw properties, without building
     * a TokenRecord and without touching the cache; null means the file is missing or holds no
     * entries.
     */
    public static Properties loadTokenProperties(FmcTokenUsageEnum usage) throws FmcInternalException {

        FmcLogManager.d(TAG, "loading token for token usage: " + usage.name());

        String tokenToLoad;

        if (FmcTokenUsageEnum.ONLINE == usage) {

            tokenToLoad = FMC_TOKEN_FILENAME_PREFIX + "Online";

        } else if (FmcTokenUsageEnum.OFFLINE == usage) {

            tokenToLoad = FMC_TOKEN_FILENAME_PREFIX + "Offline";
        } else {

            throw new FmcInternalException("Token usage must be ONLINE or OFFLINE.");
        }

        FmcLogManager.v(TAG, "loading token file: " + tokenToLoad);

        FileInputStream inputStream = null;

        try {

            final File tmpFile = new File(applicationDir, tokenToLoad);

            if (!tmpFile.exists()) {

                return null;
            }

            inputStream = context.openFileInput(tokenToLoad);

            final Properties properties = readProperties(inputStream);

            // An empty file parses to empty Properties, which is reported as null so that callers
            // see a single "no token" value.
            if (properties == null || properties.isEmpty()) {

                return null;
            }
            return properties;
        } catch (final FileNotFoundException ex) {

            throw new FmcInternalException("File: " + FMC_CONFIGURATION_FILENAME + " not found", ex);
        } finally {

            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Reads the token for the usage from disk; null if the file does not exist
     */
    private static TokenRecord loadToken(FmcTokenUsageEnum usage) throws FmcInternalException {

        FmcLogManager.d(TAG, "loading token for token usage: " + usage.name());

        String tokenToLoad;

        // The name is built exactly as in saveToken, e.g. the prefix plus Online gives
        // fmcTokenOnline.
        if (FmcTokenUsageEnum.ONLINE == usage) {

            tokenToLoad = FMC_TOKEN_FILENAME_PREFIX + "Online";

        } else if (FmcTokenUsageEnum.OFFLINE == usage) {

            tokenToLoad = FMC_TOKEN_FILENAME_PREFIX + "Offline";
        } else {

            throw new FmcInternalException("Token usage must be ONLINE or OFFLINE.");
        }

        FmcLogManager.v(TAG, "loading token file: " + tokenToLoad);

        FileInputStream inputStream = null;

        try {

            final File tmpFile = new File(applicationDir, tokenToLoad);

            if (!tmpFile.exists()) {

                return null;
            }

            inputStream = context.openFileInput(tokenToLoad);

            // A null result from TokenRecord.load is passed on unchanged, and getToken then leaves
            // the cache empty, just as for a missing file.
            return parseToken(inputStream);

        } catch (final FileNotFoundException ex) {

            throw new FmcInternalException("File: " + FMC_CONFIGURATION_FILENAME + " not found", ex);
        } finally {

            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Save token
     *
     * @param tokenRecord token to be saved to disk
     */
    public static void saveToken(final TokenRecord tokenRecord) throws FmcInternalException {

        String fileLocationToSaveToken;

        FmcLogManager.d(TAG, "saving token for token usage: " + tokenRecord.getUsage().name());

        // Only the cache slot of the saved usage is cleared; the cached record of the other usage
        // stays.
        if (FmcTokenUsageEnum.ONLINE == tokenRecord.getUsage()) {

            fileLocationToSaveToken = FMC_TOKEN_FILENAME_PREFIX + "Online";
            fmcTokenOnline = null; //clear cache
        } else if (FmcTokenUsageEnum.OFFLINE == tokenRecord.getUsage()) {

            fileLocationToSaveToken = FMC_TOKEN_FILENAME_PREFIX + "Offline";
            fmcTokenOffline = null; //clear cache
        } else {

            throw new FmcInternalException("Token usage must be ONLINE or OFFLINE.");
        }

        FmcLogManager.v(TAG, "saving token to path: " + fileLocationToSaveToken);

        writeProperties(tokenRecord.toProperties(), fileLocationToSaveToken);

        FmcLogManager.d(TAG, "token saved to path: " + fileLocationToSaveToken);
    }

    /**
     * Parses TokenRecord from inputStream
     */
    private static TokenRecord parseToken(InputStream inputStream) throws FmcInternalException {

        final Properties properties = readProperties(inputStream);

        final TokenRecord tokenRecord = TokenRecord.load(properties);

        // No log is written when load yields null, and the null is returned as is.
        if (tokenRecord != null) {
            tokenRecord.logToken();
        }
        return tokenRecord;
    }

    /**
     * Deletes the files fmcConfiguration, fmcTokenOffline and fmcTokenOnline and clears the cache
     *
     * @throws FmcInternalException if a file cannot be deleted
     */
    public static void deleteConfigurationFiles() throws FmcInternalException {

        // Deletion stops at the first failure: later files stay and the cache is not cleared.
        // A token file that was never saved counts as deleted.
        FmcLogManager.d(TAG, "deleting configuration file: " + FMC_CONFIGURATION_FILENAME);

        File tmpFile = new File(applicationDir, FMC_CONFIGURATION_FILENAME);

        // A configuration file that is not present makes delete return false and fails the whole
        // call, unlike the token files below.
        if (!tmpFile.delete()) {

            throw new FmcInternalException("File: " + FMC_CONFIGURATION_FILENAME + " failed to delete");
        }

        FmcLogManager.d(TAG, "deleting configuration file: " + FMC_TOKEN_FILENAME_PREFIX + "Offline");

        tmpFile = new File(applicationDir, FMC_TOKEN_FILENAME_PREFIX + "Offline");

        // Checking exists after a failed delete is how a token file that is already gone passes.
        if (!tmpFile.delete() && tmpFile.exists()) {

            throw new FmcInternalException("File: " + FMC_TOKEN_FILENAME_PREFIX + "Offline" + " failed to delete");
        }

        FmcLogManager.d(TAG, "deleting configuration file: " + FMC_TOKEN_FILENAME_PREFIX + "Online");

        tmpFile = new File(applicationDir, FMC_TOKEN_FILENAME_PREFIX + "Online");

        if (!tmpFile.delete() && tmpFile.exists()) {

            throw new FmcInternalException("File: " + FMC_TOKEN_FILENAME_PREFIX + "Online" + " failed to delete");
        }

        // Caches are cleared only after all three files are gone.
        clearCache();

    }

    /**
     * Reads properties from inputStream as UTF-8
     */
    private static Properties readProperties(InputStream inputStream) throws FmcInternalException {

        try {
            Properties properties = new Properties();
            // A UTF-8 reader replaces the ISO-8859-1 decoding that Properties.load(InputStream)
            // would apply, which matches the UTF-8 writer in writeProperties so that non-Latin-1
            // values survive a save and a reload.
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            properties.load(isr);
            return properties;

        } catch (Exception ex) {
            // Any exception, runtime ones included, such as a null stream rejected by the reader,
            // leaves here as FmcInternalException with its cause attached.
            throw new FmcInternalException("Problem to read configuration file.", ex);
        }
    }

    /**
     * Writes properties to file through an atomic writer
     *
     * @param properties properties
     * @param filename   filename
     */
    private static void writeProperties(Properties properties, final String filename) throws FmcInternalException {
        synchronized (lock) {
            // getFileStreamPath names the same files-directory file that openFileInput later
            // reads, so saves and loads agree.
            File targetFile = context.getFileStreamPath(filename);

            FileOutputStream stream = null;
            AtomicFile fileWriter = null;

            try {

                fileWriter = new AtomicFile(targetFile);
                // AtomicFile writes to a separate file and replaces the target only when
                // finishWrite succeeds, so an interrupted write leaves the previous version
                // readable.
                stream = fileWriter.startWrite();
                OutputStreamWriter isw = new OutputStreamWriter(stream, "UTF-8");
                // store flushes the writer before it returns, so every byte reaches the stream
                // before finishWrite syncs and commits it. The empty comment still produces a
                // comment line, followed by a timestamp line.
                properties.store(isw, "");
                fileWriter.finishWrite(stream);

            } catch (Exception ex) {
                // fileWriter is null only when the AtomicFile constructor itself threw; otherwise
                // failWrite discards the partial write and the old target stays.
                if (fileWriter != null) {
                    fileWriter.failWrite(stream);
                }

                throw new FmcInternalException("Problem to save file: " + filename, ex);

            } finally {
                StreamUtils.closeQuietly(stream);
            }
        }
    }
}
