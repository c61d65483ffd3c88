package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA (RFC 6287) responses of a token, over the suite that {@link TokenConfig} parses. The token
 * key is kept wrapped under the PIN hash and is unwrapped with the PIN hash given to each call,
 * so a wrong PIN gives a wrong response, not an error.
 */
public class OcraUtils {

    private static final String TAG = OcraUtils.class.getSimpleName();

    /**
     * Question of the one-time passwords and of the provisioning proof.
     */
    public static final String DEFAULT_SUITE = "OCRA-1:HOTP-SHA256-8:QA64-T30S";

    /**
     * Question of the PIN change and PIN reset proofs.
     */
    public static final String SUITE = "OCRA-1:HOTP-SHA256-8:QA64";

    /**
     * Length of the question field, in bytes.
     */
    private static final int QUESTION_LENGTH = 128;

    /**
     * OCRA response of the token's suite over the question at the given wall-clock time.
     *
     * @param initial true for the first response of a token that is being provisioned
     */
    public static String generate(TokenRecord token, String question, long timeMillis, byte[] pinHash, boolean initial) throws FmcInternalException {
        byte[] wrappedKey = token.getKey();
        byte[] key = null;
        try {
            key = CryptoFacade.decryptBlocks(pinHash, wrappedKey, KeyType.AES_256);
            String response = ocra(key, token.getSuite(), question, timeMillis);
            FmcLogManager.v(TAG, (initial ? "initial " : "") + "OCRA response computed for " + token.getSerialNumber());
            return response;
        } finally {
            CommonUtils.wipeAll(key, wrappedKey);
        }
    }

    /**
     * Initial check value of a key: the HOTP value of its suite at counter 0.
     */
    public static String computeIcv(byte[] wrappedKey, String suite, byte[] pinHash) throws FmcInternalException {
        byte[] key = null;
        try {
            key = CryptoFacade.decryptBlocks(pinHash, wrappedKey, KeyType.AES_256);
            TokenConfig.HmacSpec hmacSpec = TokenConfig.parse(suite).getHmacSpec();
            return HotpGenerator.generate(0, key, hmacSpec.getCounter(), hmacSpec.getAlgorithm().getJcaName());
        } finally {
            CommonUtils.wipe(key);
        }
    }

    /**
     * OCRA message: suite, a zero byte, the question padded to 128 bytes and, when the policy has
     * a time step, the number of steps since the epoch as 8 bytes.
     */
    static String ocra(byte[] key, String suite, String question, long timeMillis) throws FmcInternalException {
        TokenConfig config = TokenConfig.parse(suite);
        TokenConfig.OtpPolicy policy = config.getPolicy();
        try {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(suite.getBytes(StandardCharsets.UTF_8));
            message.write(0);
            message.write(questionBytes(policy.getMode(), question));
            if (policy.isTimePresent()) {
                long step = timeMillis / 1000L / ((long) policy.getPeriod() * policy.getUnitSeconds());
                message.write(ByteBuffer.allocate(8).putLong(step).array());
            }
            Mac mac = HotpGenerator.getMac(config.getHmacSpec().getAlgorithm().getJcaName());
            byte[] hash;
            synchronized (mac) {
                mac.init(new SecretKeySpec(key, "RAW"));
                hash = mac.doFinal(message.toByteArray());
            }
            return truncate(hash, config.getHmacSpec().getCounter());
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * The question as hex (numeric questions converted, alphanumeric ones taken as bytes), padded
     * on the right with zeros to 128 bytes.
     */
    private static byte[] questionBytes(TokenConfig.OtpPolicy.PolicyMode mode, String question) {
        String hex;
        if (mode == TokenConfig.OtpPolicy.PolicyMode.N) {
            hex = new BigInteger(question, 10).toString(16);
        } else if (mode == TokenConfig.OtpPolicy.PolicyMode.H) {
            hex = question;
        } else {
            hex = HexUtil.encode(question.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder padded = new StringBuilder(hex);
        while (padded.length() < QUESTION_LENGTH * 2) {
            padded.append('0');
        }
        byte[] bytes = new byte[QUESTION_LENGTH];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(padded.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Dynamic truncation (RFC 4226) to the given number of digits.
     */
    private static String truncate(byte[] hash, int digits) {
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        String result = Long.toString(binary % (long) Math.pow(10, digits));
        while (result.length() < digits) {
            result = "0" + result;
        }
        return result;
    }
}
