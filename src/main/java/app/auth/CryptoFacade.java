package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.nio.charset.StandardCharsets;

/**
 * Static entry to the {@link CryptoUtils} made by {@link CryptoUtilsFactory}. Every failure is
 * reported as FmcInternalException.
 * <ul>
 * <li>encrypt/decrypt: AES-CBC with PKCS5 padding, the IV first (transport).</li>
 * <li>encryptBlocks/decryptBlocks: AES-ECB without padding (key wrapping); a token key is wrapped
 * under the PIN hash with encryptBlocks and unwrapped with decryptBlocks.</li>
 * </ul>
 */
public class CryptoFacade {

    private static final CryptoUtils crypto = CryptoUtilsFactory.create();

    /**
     * Key of the token keys kept in the token files.
     */
    private static final byte[] FIXED_KEY_SEED = "app.auth.TokenRecord.key".getBytes(StandardCharsets.UTF_8);

    public static byte[] digest(byte[] data, MacAlgorithm macAlgorithm) throws FmcInternalException {
        try {
            return crypto.digest(data, macAlgorithm);
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    public static byte[] encrypt(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        try {
            return crypto.encryptCbc(data, key, keyType);
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    public static byte[] decrypt(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        try {
            return crypto.decryptCbc(data, key, keyType);
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    public static byte[] encryptBlocks(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        try {
            return crypto.encryptEcb(data, key, keyType);
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    public static byte[] decryptBlocks(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        try {
            return crypto.decryptEcb(data, key, keyType);
        } catch (CryptoException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * Base64 of the CBC encryption.
     */
    public static String encryptToString(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        return Base64Util.encode(encrypt(key, data, keyType));
    }

    /**
     * Base64 of the block decryption, so any whole number of blocks is taken; the receiver gets
     * the data back by encrypting the decoded blocks with the same key.
     */
    public static String decryptToString(byte[] key, byte[] data, KeyType keyType) throws FmcInternalException {
        return Base64Util.encode(decryptBlocks(key, data, keyType));
    }

    /**
     * Decrypts a key sent by the server with the session key and returns it wrapped under wrapKey.
     */
    public static byte[] decryptWithKeyWrap(byte[] key, byte[] data, byte[] wrapKey, KeyType keyType) throws FmcInternalException {
        byte[] plainKey = null;
        try {
            plainKey = decrypt(key, data, keyType);
            return encryptBlocks(wrapKey, plainKey, keyType);
        } finally {
            CommonUtils.wipe(plainKey);
        }
    }

    public static byte[] getFixedKey() throws FmcInternalException {
        return digest(FIXED_KEY_SEED, MacAlgorithm.HMAC_SHA256);
    }
}
