/*
 * Static helpers for the auth package: wiping and concatenating byte arrays, an HMAC over text
 * plus key, a random int in a range, merging endpoint lists by URL, comparing dotted versions, and
 * testing for blank strings. hmacSha256 builds on concat and wipe, and isNotOlderVersion builds on
 * isNewerVersion. ApplicationUpdateManager and ConfigUpdateManager use the version checks to
 * decide whether and which migrations run.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonUtils {

    /**
     * Wipes sensitive informaiton in an array
     * @param array containing bytes that should wiped
     */
    public static void wipe(byte[] array) {
        if (array != null) {
            // Overwrites every byte three times in a row, ending with 255 (stored as -1 in a
            // signed byte); a null array is ignored.
            Arrays.fill(array, (byte) 2);
            Arrays.fill(array, (byte) 1);
            Arrays.fill(array, (byte) 255);
        }
    }

    /**
     * Wipes both arrays provided
     * @param a to wipe
     * @param b to wipe
     */
    public static void wipeAll(byte[] a, byte[] b) {
        wipe(a);
        wipe(b);
    }

    /**
     * Concatenates the UTF-8 bytes of the text with the key and digests the result with HMAC-SHA256.
     */
    public static byte[] hmacSha256(String text, byte[] key) throws FmcInternalException {
        // Declared outside the try so the finally block can wipe the concatenated copy of the key
        // even when digest throws; if getBytes or concat fails it stays null and the wipe does
        // nothing.
        byte[] tmp = null;
        try {
            tmp = concat(text.getBytes("UTF-8"), key);
            return CryptoFacade.digest(tmp, MacAlgorithm.HMAC_SHA256);
        } catch (Exception e ) {
            // Library exceptions pass through unchanged; anything else, such as an unsupported
            // encoding, is wrapped in an FmcInternalException.
            if (e instanceof FmcInternalException) {
                throw (FmcInternalException) e;
            }
            throw new FmcInternalException(e);
        } finally {
            wipe(tmp);
        }
    }


    /**
     * Concatenates two arrays of bytes.
     * @return an array containing bytes from a and b
     * @throws FmcInternalException if a or b is null. Or both.
     */
    public static byte[] concat(byte[] a, byte[] b) throws FmcInternalException {
        if (a == null) {
            throw new FmcInternalValidationException("a = null");
        }
        if (b == null) {
            throw new FmcInternalValidationException("b = null");
        }
        byte[] tmp = new byte[a.length + b.length];
        System.arraycopy(a, 0, tmp, 0, a.length);
        System.arraycopy(b, 0, tmp, a.length, b.length);
        return tmp;
    }

    public static int randomInt(int min, int max) {
        // Result lies in [min, max) because Math.random is below 1: min 3 and max 7 give 3 to 6,
        // max itself is never returned, and equal bounds always give min.
        return min + (int)(Math.random() * (max - min));
    }

    public static List<MdsEndpoint> merge(List<MdsEndpoint> a, List<MdsEndpoint> b) {
        // Keeps every element of a in order, then appends each element of b whose URL matches no
        // URL in a; b elements are checked only against a, so two b entries with the same URL are
        // both added.
        List<MdsEndpoint> result = new ArrayList<>(a);
        for (MdsEndpoint m : b) {
            boolean contains = false;
            for (MdsEndpoint el : a) {
                if (m.getUrl().equals(el.getUrl())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                result.add(m);
            }
        }
        return result;
    }

    public static boolean isNewerVersion(String v1, String v2) throws FmcInternalException {
        if (v1 == null) {
            throw new FmcInternalValidationException("v1 = null. Version must have three numbers separated with two dots.");
        }
        if (v2 == null) {
            throw new FmcInternalValidationException("v2 = null. Version must have three numbers separated with two dots.");
        }

        // Splits on literal dots: "1.2" gives two tokens and is rejected below, and a non-numeric
        // token makes parseInt throw NumberFormatException.
        String[] v1tokens = v1.split("\\.");
        String[] v2tokens = v2.split("\\.");

        if (v1tokens.length != 3) {
            throw new FmcInternalValidationException("Incorrect version format: " + v1 + ". Version must have three numbers separated with two dots.");
        }

        if (v2tokens.length != 3) {
            throw new FmcInternalValidationException("Incorrect version format: " + v2 + ". Version must have three numbers separated with two dots.");
        }

        // Compares major, minor and patch in turn and stops at the first difference: 1.10.0
        // against 1.9.5 returns true because 10 > 9, comparing numbers rather than text.
        for (int i = 0; i < v1tokens.length; i++) {
            int num1 = Integer.parseInt(v1tokens[i]);
            int num2 = Integer.parseInt(v2tokens[i]);
            if (num1 > num2) {
                return true;
            } else if (num1 < num2) {
                return false;
            }
        }

        // All three numbers are equal, so v1 is not newer.
        return false;
    }

    public static boolean isNotOlderVersion(String v1, String v2) throws FmcInternalException {
        if (v1 == null) {
            throw new FmcInternalValidationException("v1 = null. Version must have three numbers separated with two dots.");
        }
        if (v2 == null) {
            throw new FmcInternalValidationException("v2 = null. Version must have three numbers separated with two dots.");
        }
        // Trimming lets "1.2.0 " match "1.2.0" here; isNewerVersion itself does not trim, so
        // direct callers must pass strings without padding.
        v1 = v1.trim();
        v2 = v2.trim();

        // Equal text returns true without parsing; otherwise the result is true only when v1 is
        // strictly newer, e.g. ("1.1.0", "1.0.0") is true and ("1.0.0", "1.1.0") is false.
        if (v1.equals(v2)) {
            return true;
        } else {
            return CommonUtils.isNewerVersion(v1, v2);
        }
    }


    public static boolean isBlank(String msg) {
        // Whitespace-only text such as " " is not blank here, since only null and zero length
        // count.
        if (msg == null || msg.isEmpty()) {
            return true;
        }
        return false;
    }


}
