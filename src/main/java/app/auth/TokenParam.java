package app.auth;

/**
 * One token of the token parameters answer; key is the token key encrypted with the session key,
 * in Base64.
 */
public class TokenParam {
    private String serialNumber;
    private String key;
    private String ocraSuite;
    private String usage;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOcraSuite() {
        return ocraSuite;
    }

    public void setOcraSuite(String ocraSuite) {
        this.ocraSuite = ocraSuite;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    @Override
    public String toString() {
        return "[serialNumber: " + serialNumber + ", ocraSuite: " + ocraSuite + ", usage: " + usage + "]";
    }
}
