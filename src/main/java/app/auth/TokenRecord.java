package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.util.Properties;

/**
 * A provisioned token. Its key, wrapped under the PIN hash, is held and stored encrypted with
 * {@link CryptoFacade#getFixedKey()}; load and toProperties copy that text unchanged.
 */
public class TokenRecord {

    private static final String TAG = TokenRecord.class.getSimpleName();

    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String USAGE = "usage";
    private static final String OCRA_SUITE = "ocraSuite";
    private static final String ICV = "icv";
    private static final String KEY = "key";

    private final String serialNumber;
    private final FmcTokenUsageEnum usage;
    private final String suite;
    private final String icv;
    /**
     * Base64 of the wrapped key encrypted with the fixed key.
     */
    private String storedKey;

    public TokenRecord(String serialNumber, FmcTokenUsageEnum usage, String suite, byte[] key, String icv) throws FmcInternalException {
        this(serialNumber, usage, suite, (String) null, icv);
        setEncryptedKey(key);
    }

    private TokenRecord(String serialNumber, FmcTokenUsageEnum usage, String suite, String storedKey, String icv) {
        this.serialNumber = serialNumber;
        this.usage = usage;
        this.suite = suite;
        this.storedKey = storedKey;
        this.icv = icv;
    }

    /**
     * @return the record, or null when the properties hold no serial number
     */
    public static TokenRecord load(Properties properties) {
        String serialNumber = properties.getProperty(SERIAL_NUMBER);
        if (serialNumber == null) {
            return null;
        }
        return new TokenRecord(serialNumber, FmcTokenUsageEnum.getUsage4String(properties.getProperty(USAGE)),
                properties.getProperty(OCRA_SUITE), properties.getProperty(KEY), properties.getProperty(ICV));
    }

    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty(SERIAL_NUMBER, serialNumber);
        properties.setProperty(USAGE, FmcTokenUsageEnum.getString4Usage(usage));
        properties.setProperty(OCRA_SUITE, suite == null ? "" : suite);
        properties.setProperty(ICV, icv == null ? "" : icv);
        properties.setProperty(KEY, storedKey == null ? "" : storedKey);
        return properties;
    }

    public void logToken() {
        FmcLogManager.d(TAG, "token: [serialNumber: " + serialNumber + ", usage: " + usage + ", suite: " + suite + "]");
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public FmcTokenUsageEnum getUsage() {
        return usage;
    }

    public String getSuite() {
        return suite;
    }

    public String getIcv() {
        return icv;
    }

    /**
     * @return a new copy of the key wrapped under the PIN hash
     */
    public byte[] getKey() throws FmcInternalException {
        return CryptoFacade.decrypt(CryptoFacade.getFixedKey(), Base64Util.decode(storedKey), KeyType.AES_256);
    }

    /**
     * @param key the key wrapped under the PIN hash
     */
    public void setEncryptedKey(byte[] key) throws FmcInternalException {
        this.storedKey = CryptoFacade.encryptToString(CryptoFacade.getFixedKey(), key, KeyType.AES_256);
    }
}
