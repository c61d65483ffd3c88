package app.auth;

/**
 * Mobile protocol versions, oldest first. The value is the text of the URL path and of the
 * protocol negotiation.
 */
public enum ProtocolVersion {
    v1_1("v1.1"),
    v1_2("v1.2"),
    v1_3("v1.3"),
    v1_4("v1.4"),
    v1_5("v1.5"),
    v1_6("v1.6");

    private final String value;

    ProtocolVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isBefore(ProtocolVersion other) {
        return ordinal() < other.ordinal();
    }

    /**
     * @return the version with this value, or null
     */
    public static ProtocolVersion fromValue(String value) {
        for (ProtocolVersion version : values()) {
            if (version.value.equals(value)) {
                return version;
            }
        }
        return null;
    }
}
