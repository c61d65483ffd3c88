package app.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Representation of a token configuration string of the form
 * <Identifier>:<HMAC Spec>:<OTP Policy>
 */
public class TokenConfig {

    private Identifier identifier;
    private HmacSpec hmacSpec;
    private OtpPolicy policy;
    /**
     * Parsed configs are keyed by the full string and are never removed.
     */
    private static Map<String, TokenConfig> cache = new ConcurrentHashMap<>();

    public HmacSpec getHmacSpec() {
        return hmacSpec;
    }

    public OtpPolicy getPolicy() {
        return policy;
    }

    /**
     * Parses the given suite string and creates a new TokenConfig representing the string
     * The provided string will also be cached so that next run will return the cached config.
     * @param suite the string representation to parse
     * @return new instance of TokenConfig representing the string
     */
    public static TokenConfig parse(String suite) {
        // A miss takes the lock and looks again, so two callers missing at the same moment do not
        // both store a config.
        TokenConfig config = cache.get(suite);
        if (config == null) {
            synchronized (cache) {
                config = cache.get(suite);
                if (config == null) {
                    config = new TokenConfig(suite);
                    cache.put(suite, config);
                }
            }
        }
        return config;
    }

    /**
     * Parses the given string into its identifier, HMAC specification and OTP policy parts.
     * @param suite string representation of the TokenConfig
     */
    private TokenConfig(String suite) {
        // Needs at least three colon-separated parts; fewer throw ArrayIndexOutOfBoundsException.
        // Extra parts are ignored.
        String[] parts = suite.split(":");
        this.identifier = new Identifier(parts[0]);
        this.hmacSpec = new HmacSpec(parts[1]);
        this.policy = new OtpPolicy(parts[2]);
    }


    /**
     * HMAC specification of a TokenConfig.
     */
    public static class HmacSpec{

        public enum HmacAlgorithm{

            HMAC_SHA1  ("HmacSHA1"),
            HMAC_SHA256("HmacSHA256"),
            HMAC_SHA512("HmacSHA512");

            private String jcaName;

            HmacAlgorithm(String jcaName) {
                this.jcaName = jcaName;
            }

            /**
             * Gets the name suited for Java cryptograhpy API.
             * @return name
             */
            public String getJcaName() {
                return jcaName;
            }

            /**
             * Gets the enumerator matching the string label.
             * @param label string identifier
             * @return enumerator matching the label
             */
            public static HmacAlgorithm fromName(String label){
                for(HmacAlgorithm alg : HmacAlgorithm.values()){
                    // Matches by substring, so the first constant whose name contains the label
                    // wins; "SHA" yields HMAC_SHA1. An unmatched label yields null.
                    if(alg.jcaName.contains(label)){
                        return alg;
                    }
                }
                return null;
            }
        }

        private String spec;
        private HmacAlgorithm algorithm;
        private int counter;

        /**
         * Creates a new HmacSpec from the string representation.
         * @param spec string reporesentation of the HMAC specification
         */
        public HmacSpec(String spec) {
            this.spec = spec;
            // Needs at least three dash-separated parts: the second is the algorithm label and the
            // third the counter. For example, "X-SHA256-0" gives HMAC_SHA256 and 0.
            String[] split = spec.split("-");

            this.algorithm = HmacAlgorithm.fromName(split[1]);
            // A non-numeric third part throws NumberFormatException.
            this.counter = Integer.parseInt(split[2]);
        }

        /**
         * Gets the type of algorithm represented.
         * @return hmac algorithm type
         */
        public HmacAlgorithm getAlgorithm() {
            return algorithm;
        }

        /**
         * Get the iteration counter value
         */
        public int getCounter() {
            return counter;
        }
    }

    /**
     * OTP Policy specification of a TokenConfig.
     * There are three policy modes: A, N and H.
     */
    public static class OtpPolicy{

        public enum PolicyMode{
            A("A"),N("N"),H("H");
            private String label;
            PolicyMode(String label) {
                this.label = label;
            }

            public static PolicyMode fromLabel(String label){
                for(PolicyMode mode : PolicyMode.values()){
                    // Case-insensitive, so "n" gives N. An unknown letter gives null.
                    if(mode.label.equalsIgnoreCase(label)){
                        return mode;
                    }
                }
                return null;
            }
        }
        public enum HashAlgorithm{

            SHA1("SHA1",20),
            SHA256("SHA256", 32),
            SHA512("SHA512", 64);

            private String label;
            private int digestLength;

            HashAlgorithm(String label, int digestLength) {
                this.label = label;
                this.digestLength = digestLength;
            }

            /**
             * Gets the hash algorithm matching the label.
             * @param label desired hash algorithm
             * @return the hash algorithm matching the label
             */
            public static HashAlgorithm fromLabel(String label){
                for(HashAlgorithm alg : HashAlgorithm.values()){
                    // Substring match, so a truncated label such as "SHA2" selects SHA256.
                    if(alg.label.contains(label)){
                        return alg;
                    }
                }
                return null;
            }
        }


        private boolean counterPresent = false; //C
        private boolean hashPresent = false; //P
        private boolean serialPresent = false; //S
        private boolean timePresent = false; //T

        private PolicyMode mode = null;
        private int digits = 0;
        private HashAlgorithm hashAlgorithm = null;
        private int serial = 0;
        private String timeText = null;

        private int period = 0;
        private int unitSeconds = 1;

        /**
         * Parses the string representation of this object.
         * @param policy the string representation of the policy
         */
        public OtpPolicy(String policy) {
            // Each marker is found by its first occurrence anywhere in the string. counterPresent
            // is true if "C" appears at any position.
            int counterIndex = policy.indexOf("C");
            int pinQIndex = policy.indexOf("Q");
            int pHashIndex = policy.indexOf("-P");
            int pSerialIndex = policy.indexOf("-S");
            int pTimeIndex = policy.indexOf("-T");

            counterPresent = counterIndex != -1;
            // The mode letter is the character right after "Q". Without a "Q", indexOf gives -1
            // and the first character is read instead.
            this.mode = PolicyMode.fromLabel(policy.substring(pinQIndex+1, pinQIndex+2));

            // Two digits are tried first, then a single digit if those are not numeric. "QN08"
            // gives 8, and "QN6-P" gives 6.
            try{
                digits = Integer.parseInt(policy.substring(pinQIndex+2, pinQIndex+4));
            }catch (NumberFormatException e){
                digits = Integer.parseInt(policy.substring(pinQIndex+2, pinQIndex+3));
            }

            if(pHashIndex != -1){
                // Reads exactly four characters after "-P". "-PSHA256" reads "SHA2", which matches
                // SHA256, and a shorter remainder throws StringIndexOutOfBoundsException.
                this.hashAlgorithm = HashAlgorithm.fromLabel(policy.substring(pHashIndex+2, pHashIndex+6));
                hashPresent = true;
            }
            if(pSerialIndex != -1){
                // The serial is exactly three characters after "-S" and must be numeric.
                this.serial = Integer.parseInt(policy.substring(pSerialIndex+2, pSerialIndex+5));
                serialPresent = true;
            }
            if(pTimeIndex != -1){
                // The time text runs to the end of the string, so "-T" must be the last field,
                // with the unit letter last.
                this.timeText = policy.substring(pTimeIndex+2);
                timePresent = true;
                // An unknown unit letter leaves unitSeconds at 1, but the last character is still
                // stripped below.
                if (timeText.endsWith("S")) {
                    unitSeconds = 1;
                } else if (timeText.endsWith("M")) {
                    unitSeconds = 60;
                } else if (timeText.endsWith("H")) {
                    unitSeconds = 60*60;
                }

                // "-T30S" gives period 30 with unitSeconds 1, and "-T2H" gives period 2 with
                // unitSeconds 3600.
                period = Integer.parseInt(timeText.substring(0, timeText.length()-1));
            }

        }

        public PolicyMode getMode() {
            return mode;
        }

        public int getPeriod() {
            return period;
        }

        public int getUnitSeconds() {
            return unitSeconds;
        }

        /**
         * Returns wheter time parameter is present in the policy.
         * @return true if time parameter is present otherwise false
         */
        public boolean isTimePresent(){
            return timePresent;
        }

    }

    /**
     * Identifying name of the mechanism.
     */
    public static class Identifier{

        private String name;
        private int number;

        /**
         * Parses the string and creates a new {@link Identifier} from the string representation.
         * @param identifier string representation of the identifier
         */
        public Identifier(String identifier){
            // The name is the text before the first dash and the number is the text after it. With
            // no dash, substring(0, -1) throws.
            this.name = identifier.substring(0, identifier.indexOf("-"));
            this.number = Integer.parseInt(identifier.substring(identifier.indexOf("-")+1));
        }
    }

}
