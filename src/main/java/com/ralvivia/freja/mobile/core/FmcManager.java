/*
 * Sets up a process-wide singleton that owns the stored client configuration, a session and the
 * web-service handler, and generates one-time passwords from stored tokens. setContext must run
 * first: it stores the context, initializes ConfigStorage, builds the instance, then runs
 * WsInitThread and waits for it. On first run the constructor creates and saves a default
 * configuration with a random UUID udid. getContext and getFmcManager throw while no context has
 * been set. The OTP methods look up a token by usage in ConfigStorage, mix the PIN with the
 * token's serial number, and pass the current time to OcraUtils.
 */
package com.ralvivia.freja.mobile.core;

import app.auth.ApplicationUpdateManager;
import app.auth.HexUtil;
import app.auth.ClientConfig;
import app.auth.ConfigStorage;
import app.auth.CommonUtils;
import app.auth.CryptoFacade;
import app.auth.ErrorCode;
import app.auth.MacAlgorithm;
import app.auth.OcraUtils;
import app.auth.TokenRecord;

import android.content.Context;
import android.os.Build;

import com.ralvivia.freja.mobile.core.configuration.FmcConfiguration;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalValidationException;
import com.ralvivia.freja.mobile.core.session.FmcSession;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.wsHandler.FmcIWSHandler;
import com.ralvivia.freja.mobile.core.wsHandler.NotificationPath;
import com.ralvivia.freja.mobile.core.wsHandler.WsHandlerFactory;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class FmcManager {
    private static final String tag = FmcManager.class.getSimpleName();
    /**
     * This field is replaced on each setContext call, and WsInitThread reads it, so it must be
     * assigned before that thread starts.
     */
    private static FmcManager instance;
    private static Context context;
    private FmcSession session;

    /**
     * @param context - context
     * @throws FmcCodeException
     * @throws FmcInternalException
     */
    public static void setContext(Context context) throws FmcInternalException, FmcCodeException {
        FmcManager.context = context;
        ConfigStorage.initialize(context);
        try {
            // Any failure in the constructor, including a runtime exception, is wrapped as
            // FmcInternalException, and the handler setup below is then skipped.
            instance = new FmcManager();
        } catch (Exception e) {
            throw new FmcInternalException("Failed to initialize FmcManager. There are some problems.", e);
        }
        // The handler is initialized on a separate thread, but join blocks the caller until that
        // thread ends, so setContext returns only after setup has finished.
        WsInitThread wsInitThread = new WsInitThread();
        wsInitThread.start();
        try {
            wsInitThread.join();
            wsInitThread.checkError();
        } catch (InterruptedException e) {
            FmcLogManager.e(tag, e.getMessage(), e);
        }
    }

    /**
     * @return context
     * @throws FmcInternalException
     */
    public static Context getContext() throws FmcInternalException {
        if (FmcManager.context == null) throw new FmcInternalException("Please call 'setContext' method in advance");
        return FmcManager.context;
    }


    private FmcManager() throws FmcInternalException {
        FmcLogManager.v(tag, "Android sdk build version: " + Build.VERSION.SDK_INT);
        {
            // A null result here is treated as first run: defaults are loaded, given a fresh
            // random udid and saved, so later calls find a stored configuration.
            ClientConfig config = ConfigStorage.getConfiguration(false);
            if (config == null) {
                config = ConfigStorage.loadDefaultConfiguration();
                String udid = UUID.randomUUID().toString();
                FmcLogManager.d(tag, "udid is: " + udid);
                config.setUdid(udid);
                ConfigStorage.saveConfiguration(config);
            }
        }
        ApplicationUpdateManager.update();
        this.session = new FmcSession();
    }

    /**
     * @return fmc manager
     * @throws FmcInternalException
     */
    public static FmcManager getFmcManager() throws FmcInternalException {
        InitGuard.ensureInitialized();
        // Only the context is checked; the instance returned is whatever the last setContext call
        // assigned.
        if (context == null) throw new FmcInternalException("Please call 'setContext' method in advance");
        return instance;
    }

    public FmcConfiguration getFmcConfiguration() throws FmcInternalException {
        // Changes made to the returned object take effect only when it is passed to
        // updateConfiguration, which copies its fields into the stored configuration.
        return ConfigStorage.getConfiguration(false).buildConfiguration();
    }

    public void updateConfiguration(FmcConfiguration fmcConfiguration) throws FmcInternalException {
        // Validation comes first, so nothing is written when the input is bad. For example,
        // connection timeouts of 1500 or 150000 ms are rejected while 2000 and 100000 pass. A read
        // timeout of 0 means no limit, and only negative values fail.
        if (fmcConfiguration.getConnectionTimeout() < 2000L ||
                fmcConfiguration.getConnectionTimeout() > 100000L) throw new FmcInternalException("connection timeout must be in range [2000-100000] millisec");
        if (fmcConfiguration.getReadTimeout() < 0)
            throw new FmcInternalException("read timeout must be 0 (infinite) or greater value in millisec");
        // Only the default token usage and the two timeouts are copied, and a null default token
        // leaves the stored default unchanged.
        ClientConfig config = ConfigStorage.getConfiguration(true);
        // default token
        if (fmcConfiguration.getDefaultToken() != null) config.setDefaultToken(fmcConfiguration.getDefaultToken().getUsage());
        // timeouts
        config.setConnectionTimeout(fmcConfiguration.getConnectionTimeout());
        config.setReadTimeout(fmcConfiguration.getReadTimeout());
        // save
        ConfigStorage.saveConfiguration(config);
    }

    /**
     * Delete configuration
     * @throws FmcInternalException
     */
    public static void deleteConfig() throws FmcInternalException {
        ConfigStorage.deleteConfigurationFiles();
    }

    public FmcIWSHandler getFmcWSHandler() throws FmcInternalException {
        return WsHandlerFactory.getHandler();
    }


    /**
     * @param pin - PIN number
     * @return OTP
     */
    public String generateOTPValue(byte[] pin) throws FmcInternalException {
        if (pin == null) throw new FmcInternalValidationException("pinNumber = null.");
        // Offline OTPs use the OFFLINE token together with the library's default OCRA suite.
        return this.generateOtp(FmcTokenUsageEnum.OFFLINE, pin, OcraUtils.DEFAULT_SUITE);
    }

    /**
     * @param transactionText - text that need sign.
     * @param pin             - PIN number
     * @return OTP
     */
    public String approveOfflineTransaction(String transactionText, byte[] pin) throws FmcInternalException {
        if (transactionText == null || transactionText.isEmpty())
            throw new FmcInternalValidationException("transaction text is either null or empty.");
        FmcLogManager.d(tag, "approving offline transaction: " + transactionText);
        try {
            // The UTF-8 bytes of the text are digested and hex-encoded. That hex string is then
            // passed as the ocraSuite argument for the ONLINE token, which binds the OTP to this
            // exact text.
            byte[] hashedTransactionText = CryptoFacade.digest(transactionText.getBytes("UTF-8"), MacAlgorithm.HMAC_SHA256);
            String ocraSuite = HexUtil.encode(hashedTransactionText);
            return this.generateOtp(FmcTokenUsageEnum.ONLINE, pin, ocraSuite);
        } catch (UnsupportedEncodingException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * Throws a validation exception when no token of the given usage is stored. The PIN is
     * combined with the token serial number, and that derived value is wiped in finally whether
     * generate returns or throws.
     */
    private String generateOtp(FmcTokenUsageEnum tokenUsage, byte[] pin, String ocraSuite) throws FmcInternalException {
        TokenRecord tokenRecord = ConfigStorage.getToken(tokenUsage, false);
        if (tokenRecord == null)
            throw new FmcInternalValidationException("There is no " + tokenUsage + " token provisioned.");
        byte[] pinHash = null;
        try {
            pinHash = CommonUtils.hmacSha256(tokenRecord.getSerialNumber(), pin);
            // generate receives wall-clock milliseconds from the device clock.
            long timestamp = System.currentTimeMillis();
            FmcLogManager.d(tag, tokenUsage + " time: " + timestamp);
            String otp = OcraUtils.generate(tokenRecord, ocraSuite, timestamp, pinHash, false);
            FmcLogManager.d(tag, "generated OTP value");
            return otp;
        } catch (FmcInternalException e) {
            throw e;
        } finally {
            CommonUtils.wipe(pinHash);
        }
    }

    /**
     * @return FMC session
     */
    public FmcSession getFmcSession() {
        return this.session;
    }

    /**
     * Clears the session state and the cached configuration.
     */
    public void restart() {
        SessionManager.getInstance().reset();
        ConfigStorage.clearCache();
    }


    /**
     * Runs handler initialization with the stored provisioning and transaction masses. Any
     * exception is recorded rather than allowed to escape run, so the waiting thread can inspect
     * it through checkError. If the handler is not a NotificationPath, the cast fails and that
     * failure is recorded like any other error.
     */
    public static class WsInitThread extends Thread {
        private Exception exception = null;

        @Override
        public void run() {
            try {
                ClientConfig config = ConfigStorage.getConfiguration(false);
                NotificationPath fmcWSHandler = (NotificationPath) FmcManager.instance.getFmcWSHandler();
                fmcWSHandler.initialize(config.getProvisioningMasses(), config.getTransactionMasses());
            } catch (Exception e) {
                this.exception = e;
                FmcLogManager.e(tag, e.getMessage(), e);
            }
        }

        /**
         * Call this only after join, so that the exception written in run is visible. Only an
         * FmcCodeException whose code matches the no-mobile-protocol error is thrown; every other
         * recorded error is ignored here.
         */
        public void checkError() throws FmcCodeException {
            if (this.exception != null && this.exception instanceof FmcCodeException) {
                FmcCodeException e = (FmcCodeException) this.exception;
                if (e.getCode() == ErrorCode.MASS_ERROR_1029_SERVER_DOES_NOT_SUPPORT_ANY_MOBILE_PROTOCOL.getCode()) throw e;
            }
        }
    }

}
