package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP Algorithm (RFC 4226) + Check digit algorithm
 */
public class HotpGenerator {

    /** Map-cache with Mac-instances. */
    private static Map<String, Mac> macCache = new ConcurrentHashMap<>();

    /**
     * Powers of ten indexed by digit count, so the digit count must be 0..8; a larger value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int DIGITS_POWER[] = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    /**
     * Generate a HOTP value from the provided values and return as a String.
     * @param movingFactor the moving factor, i.e. the counter or timestamp
     * @param key the shared secret key
     * @param codeDigits the length of the HOTP password
     * @param hashAlgorithm the HMAC algorithm to use
     * @return A number string in base 10 with a leading zero if required
     */
    public static String generate(long movingFactor, byte[] key, int codeDigits, String hashAlgorithm) throws FmcInternalException {
        try {
            // Always uses dynamic truncation (offset -1) and no check digit.
            return HotpGenerator.computeHotp(key, movingFactor, codeDigits, false, -1, hashAlgorithm);
        } catch (InvalidKeyException e) {
            throw new FmcInternalException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * This method implements the HOTP computing algorithm.
     *
     * <p>It performs a series of calculations based on the HOTP specification
     * to generate an integer value after applying a truncation and modulo operations
     * on a hash value.
     *
     * @param key    a byte array containing the secret key.
     * @param counter a counter value.
     * @param digits  the desired number of digits in the OTP.
     * @param addCheckSum whether a check sum should be added to the generated OTP.
     * @param truncationOffset the offset into the MAC result to begin truncation. If this value is out of
     *                         the range of 0..(MAC length - 5), then dynamic truncation will be used. Dynamic
     *                         truncation is when the last 4 bits of the last byte of the MAC are
     *                         used to determine the start offset.
     * @param hashAlgorithm the name of an hmac algorithm
     * @return A numeric String in base 10 that includes the requested number of digits plus the
     * optional checksum digit if requested.
     * @throws NoSuchAlgorithmException if the hmac algorithm is not available
     * @throws InvalidKeyException if the key cannot be used for the hmac
     */
    private static String computeHotp(final byte[] key,
                                      long counter,
                                      final int digits,
                                      final boolean addCheckSum,
                                      final int truncationOffset,
                                      final String hashAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] hmac_result = null;
        int truncationDigits = addCheckSum ? (digits + 1) : digits;

        // put counter value into text array one byte at a time
        byte[] text = new byte[8];
        // Writes the counter big-endian into 8 bytes. For example, counter 258 ends in bytes 0x01
        // 0x02 and the leading bytes are zero.
        for (int i = text.length - 1; i >= 0; i--) {
            text[i] = (byte) (counter & 0xFF);
            counter >>= 8;
        }

        // compute hmac hash
        Mac mac = getMac(hashAlgorithm);
        // The Mac comes from a shared cache, so it is initialised with this key on every call
        // before doFinal, holding its lock as OcraUtils does.
        synchronized (mac) {
            mac.init(new SecretKeySpec(key, "RAW"));
            hmac_result = mac.doFinal(text);
        }

        // Dynamic truncation takes the low 4 bits of the last byte, giving an offset of 0..15.
        // With a 20-byte SHA-1 result, offset+3 stays within the array.
        int offset = hmac_result[hmac_result.length - 1] & 0xf;
        // An explicit offset is used only when all four bytes starting at it fit inside the
        // result.
        if (0 <= truncationOffset && truncationOffset < (hmac_result.length - 4)) {
            offset = truncationOffset;
        }
        // Masking with 0x7f clears the sign bit, so binary is never negative and the modulo result
        // is never negative.
        final int binary = ((hmac_result[offset] & 0x7f) << 24) |
                ((hmac_result[offset + 1] & 0xff) << 16) |
                ((hmac_result[offset + 2] & 0xff) << 8) |
                (hmac_result[offset + 3] & 0xff);

        // truncation
        int code = binary % DIGITS_POWER[digits];

        // append checksum
        if (addCheckSum) {
            // Shifts the code one digit left and appends the Luhn digit. For example, code 1234
            // with check digit 4 becomes 12344.
            code = (code * 10) + luhnCheckDigit(code, digits);
        }

        // zero prefix
        String result = Integer.toString(code);
        // Left-pads with zeros to the requested length. For example, code 42 with 6 digits becomes
        // "000042".
        while (result.length() < truncationDigits) {
            result = "0" + result;
        }
        return result;
    }


    private static final int[] doubleDigits =
            { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * Luhn check digit over the lowest codeDigits digits, doubling from the rightmost digit.
     * doubleDigits maps d to the digit sum of 2d, so 7 maps to 5.
     */
    private static int luhnCheckDigit(long code, int codeDigits) {
        int sum = 0;
        boolean doubleDigit = true;
        while (0 < codeDigits--) {
            int digit = (int) (code % 10);
            code /= 10;
            if (doubleDigit) {
                digit = doubleDigits[digit];
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        // Returns the digit that brings the sum up to a multiple of ten. Sum 16 gives 4, and sum
        // 20 gives 0.
        int tmp = sum % 10;
        if (tmp > 0) {
            tmp = 10 - tmp;
        }
        return tmp;
    }

    /**
     * Gets a cached Mac instance if available, otherwise create a new one, add to cache and return it.
     * @param algorithm hmac algorithm
     * @return Mac instance of the provided algorithm
     * @throws NoSuchAlgorithmException if provided algorithm is invalid
     */
    public static Mac getMac(String algorithm) throws NoSuchAlgorithmException{
        // There is one Mac per algorithm name, and every caller gets the same instance back.
        Mac mac = macCache.get(algorithm);
        if(mac == null){
            mac = Mac.getInstance(algorithm);
            macCache.put(algorithm, mac);
        }
        return mac;
    }
}
