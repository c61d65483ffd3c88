/*
 * Wraps a private copy of the stored settings as Properties and turns their text into typed
 * values. load and toProperties each copy the entries, so neither the caller's object nor this one
 * sees the other's later changes. Numeric keys go through getLong, enum keys through their lookup
 * helpers, and mass lists through getMasses and setMasses. buildConfiguration combines the
 * timeouts and application version with the tokens from ConfigStorage into an FmcConfiguration,
 * choosing the default token by the stored usage.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcConfiguration;
import com.ralvivia.freja.mobile.core.configuration.FmcToken;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stored configuration, kept as properties with the "config." prefix. A mass list is one
 * property: entries separated by ';', each "url|certificate|second certificate".
 */
public class ClientConfig {

    private static final String TAG = ClientConfig.class.getSimpleName();

    /**
     * The configuration version and both MDS endpoint keys have getters but no setters here, so
     * they change only through the properties given to load.
     */
    private static final String APPLICATION_VERSION = "config.applicationVersion";
    private static final String CONFIGURATION_VERSION = "config.configurationVersion";
    private static final String UDID = "config.udid";
    private static final String CONNECTION_TIMEOUT = "config.connectionTimeout";
    private static final String READ_TIMEOUT = "config.readTimeout";
    private static final String DEFAULT_TOKEN = "config.defaultToken";
    private static final String PROTOCOL_VERSION = "config.protocolVersion";
    private static final String PROTOCOL_TTL = "config.protocolTtl";
    private static final String MDS_ENDPOINT = "config.mdsEndpoint";
    private static final String MDS_ENDPOINT_2 = "config.mdsEndpoint2";
    private static final String PROVISIONING_MASSES = "config.provisioningMasses";
    private static final String TRANSACTION_MASSES = "config.transactionMasses";

    /**
     * Keys this class does not know are kept and written back.
     */
    private final Properties properties;

    /**
     * Instances come only from load, which hands over a copy.
     */
    private ClientConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * putAll copies the map entries only; defaults chained inside the given Properties are not
     * carried over.
     */
    public static ClientConfig load(Properties properties) {
        Properties copy = new Properties();
        copy.putAll(properties);
        return new ClientConfig(copy);
    }

    /**
     * A new copy on each call, so edits by the caller do not reach this configuration.
     */
    public Properties toProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    public void logConfiguration() {
        FmcLogManager.d(TAG, "configuration: " + properties);
    }

    /**
     * Reads the stored tokens; the default token is the stored token of the default usage.
     */
    public FmcConfiguration buildConfiguration() throws FmcInternalException {
        // toFmcToken turns a missing token into null, so either token of the configuration can be
        // null.
        FmcToken offlineToken = toFmcToken(ConfigStorage.getToken(FmcTokenUsageEnum.OFFLINE, false));
        FmcToken onlineToken = toFmcToken(ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false));
        FmcTokenUsageEnum defaultUsage = getDefaultToken();
        // Stays null when no default usage is stored or the stored usage is neither OFFLINE nor
        // ONLINE.
        FmcToken defaultToken = null;
        if (FmcTokenUsageEnum.OFFLINE == defaultUsage) {
            defaultToken = offlineToken;
        } else if (FmcTokenUsageEnum.ONLINE == defaultUsage) {
            defaultToken = onlineToken;
        }
        // Unset timeouts reach the configuration as 0, because getLong maps missing or blank text
        // to 0.
        return new FmcConfiguration(getApplicationVersion(), getConnectionTimeout(), getReadTimeout(), defaultToken, offlineToken, onlineToken);
    }

    private static FmcToken toFmcToken(TokenRecord token) {
        if (token == null) {
            return null;
        }
        return new FmcToken(token.getSerialNumber(), token.getUsage(), token.getSuite(), token.getIcv());
    }

    public String getUdid() {
        return properties.getProperty(UDID);
    }

    public void setUdid(String udid) {
        properties.setProperty(UDID, udid);
    }

    public String getApplicationVersion() {
        return properties.getProperty(APPLICATION_VERSION);
    }

    public void setApplicationVersion(String applicationVersion) {
        properties.setProperty(APPLICATION_VERSION, applicationVersion);
    }

    public String getConfigurationVersion() {
        return properties.getProperty(CONFIGURATION_VERSION);
    }

    public long getConnectionTimeout() {
        return getLong(CONNECTION_TIMEOUT);
    }

    public void setConnectionTimeout(long connectionTimeout) {
        properties.setProperty(CONNECTION_TIMEOUT, Long.toString(connectionTimeout));
    }

    public long getReadTimeout() {
        return getLong(READ_TIMEOUT);
    }

    public void setReadTimeout(long readTimeout) {
        properties.setProperty(READ_TIMEOUT, Long.toString(readTimeout));
    }

    /**
     * @return the usage of the default token, or null before provisioning
     */
    public FmcTokenUsageEnum getDefaultToken() {
        return FmcTokenUsageEnum.getUsage4String(properties.getProperty(DEFAULT_TOKEN));
    }

    public void setDefaultToken(FmcTokenUsageEnum usage) {
        properties.setProperty(DEFAULT_TOKEN, FmcTokenUsageEnum.getString4Usage(usage));
    }

    public ProtocolVersion getProtocolVersion() {
        // fromValue returns null for a missing key or text of no known version, e.g. "v1.7".
        return ProtocolVersion.fromValue(properties.getProperty(PROTOCOL_VERSION));
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        // Stores the version's text, e.g. v1_5 is stored as "v1.5", which fromValue maps back to
        // v1_5.
        properties.setProperty(PROTOCOL_VERSION, protocolVersion.getValue());
    }

    /**
     * @return the time in milliseconds until which the protocol version holds
     */
    public long getProtocolTtl() {
        return getLong(PROTOCOL_TTL);
    }

    public void setProtocolTtl(long protocolTtl) {
        properties.setProperty(PROTOCOL_TTL, Long.toString(protocolTtl));
    }

    public String getMdsEndpoint() {
        return properties.getProperty(MDS_ENDPOINT);
    }

    public String getMdsEndpoint2() {
        return properties.getProperty(MDS_ENDPOINT_2);
    }

    public List<MdsEndpoint> getProvisioningMasses() {
        return getMasses(PROVISIONING_MASSES, OperationCategory.PROVISIONING);
    }

    public void setProvisioningMasses(List<MdsEndpoint> masses) {
        setMasses(PROVISIONING_MASSES, masses);
    }

    public List<MdsEndpoint> getTransactionMasses() {
        return getMasses(TRANSACTION_MASSES, OperationCategory.TRANSACTION);
    }

    public void setTransactionMasses(List<MdsEndpoint> masses) {
        setMasses(TRANSACTION_MASSES, masses);
    }

    private long getLong(String key) {
        String value = properties.getProperty(key);
        // Surrounding whitespace is trimmed, e.g. " 30000 " gives 30000; other non-numeric text
        // throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    private List<MdsEndpoint> getMasses(String key, OperationCategory flow) {
        List<MdsEndpoint> masses = new ArrayList<>();
        // A missing key reads as "", whose single empty entry is skipped, so the result is an
        // empty list.
        String value = properties.getProperty(key, "");
        for (String entry : value.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, e.g. "u|c1|" gives three parts with the last
            // one empty; a short entry such as "u" gets "" for both certificates, never null.
            String[] parts = entry.trim().split("\\|", -1);
            // The flow is not stored; it comes from which list is being read.
            masses.add(new MdsEndpoint(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "", flow));
        }
        return masses;
    }

    private void setMasses(String key, List<MdsEndpoint> masses) {
        // A null certificate is written as empty text, so after a round trip it reads back as "".
        // A URL or certificate must not contain ';' or '|', or it would split differently when
        // read.
        StringBuilder value = new StringBuilder();
        for (MdsEndpoint mass : masses) {
            // A separator goes before every entry but the first; an empty list stores "", which
            // reads back as an empty list.
            if (value.length() > 0) {
                value.append(';');
            }
            value.append(mass.getUrl()).append('|')
                    .append(mass.getCertificate() == null ? "" : mass.getCertificate()).append('|')
                    .append(mass.getSecondCertificate() == null ? "" : mass.getSecondCertificate());
        }
        properties.setProperty(key, value.toString());
    }
}
