package app.auth;

import android.util.Base64;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalValidationException;

/**
 * Helper methods for base64 encoding and decoding.
 */
public class Base64Util {

    /**
     * Encodes without line delimiters
     * @param data The data to be encoded
     * @return Encoded string
     * @throws FmcInternalException if input parameter is null
     */
    public static String encode(byte[] data) throws FmcInternalException {
        if (data == null) {
            throw new FmcInternalValidationException("data is null");
        }
        // NO_WRAP keeps the output on one line without line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes to bytes
     * @param base64String encoded string
     * @return Decoded bytes
     * @throws FmcInternalException if input parameter is null
     */
    public static byte[] decode(String base64String) throws FmcInternalException {
        if (base64String == null) {
            throw new FmcInternalValidationException("base64String is null");
        }

        // Null is rejected before reaching Base64. Malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(base64String, Base64.NO_WRAP);
    }

    /**
     * Decodes data as encoded bytes
     * @param base64StringAsBytes encoded data
     * @return decoded bytes
     * @throws FmcInternalException if input parameter is null
     */
    public static byte[] decodeBytes(byte[] base64StringAsBytes) throws FmcInternalException {
        if (base64StringAsBytes == null) {
            throw new FmcInternalValidationException("base64StringAsBytes is null");
        }
        // Same as decode, but takes the encoded text as bytes.
        return Base64.decode(base64StringAsBytes, Base64.NO_WRAP);
    }
}
