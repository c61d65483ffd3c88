/*
 * Turns each byte into two hex digits, high nibble first.
 */
package app.auth;

/**
 * Lower-case hexadecimal encoding, two characters per byte.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask is needed because bytes are signed: 0xff is -1, so -1 >> 4 stays -1, and
            // masking gives 15, which is 'f'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
