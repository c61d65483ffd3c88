/*
 * Implements the crypto operations behind one interface. The four AES methods pass straight to
 * AesCipher. hmac and digest check their input first and then call the standard Mac and
 * MessageDigest classes, wrapping security errors in CryptoException. Key exchange is given as a
 * new Diffie-Hellman object on each call.
 */
package app.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation for cryptographic operations: encryption, decryption, hmac, hash computation.
 *
 */
public class CryptoUtilsImpl implements CryptoUtils {

    /**
     * Each of the four AES methods passes its arguments unchanged to the static AesCipher method
     * of the same name, which builds the key, checks for null data and wraps security errors in
     * CryptoException.
     */
    @Override
    public byte[] encryptCbc(byte[] clearData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException {
        return AesCipher.encryptCbc(clearData, encryptionKey, keyType);
    }

    @Override
    public byte[] encryptEcb(byte[] clearData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException {
        return AesCipher.encryptEcb(clearData, encryptionKey, keyType);
    }

    @Override
    public byte[] decryptCbc(byte[] encryptedData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException {
        return AesCipher.decryptCbc(encryptedData, encryptionKey, keyType);
    }

    @Override
    public byte[] decryptEcb(byte[] encryptedData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException {
        return AesCipher.decryptEcb(encryptedData, encryptionKey, keyType);
    }

    /**
     * Null inputs and a too-short key are rejected before any Mac lookup, so these cases surface
     * as InvalidInputException rather than as a wrapped security error.
     */
    @Override
    public byte[] hmac(byte[] keyBytes, byte[] data, MacAlgorithm macAlg)
            throws CryptoException {

        if (keyBytes == null) {
            throw new InvalidInputException("keyBytes is null.");
        }
        if (data == null) {
            throw new InvalidInputException("data is null.");
        }

        // if the key is less than the HMAC algorithm length, this
        // might not be secured
        if (keyBytes.length < macAlg.getLength()) {
            // The key must be at least as long as the MAC output. With HMAC_SHA256 (length 32), a
            // 31-byte key is rejected here, and a key of 32 bytes or more passes.
            throw new InvalidInputException(
                    "key length must be at least " + macAlg.getLength() + " bytes.");
        }

        // The key bytes are wrapped as a generic secret key. Failures from getInstance, init or
        // doFinal are wrapped in CryptoException with only the cause and no message.
        try {

            // Initialize a generic key for HMAC operation
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "RAW");

            // Get an implementation of the HMAC algorithm
            Mac mac = Mac.getInstance(macAlg.getAlgorithm());

            // Initialize the MAC with the generated secret key
            mac.init(signingKey);

            // The HMAC is computed in a single call.
            return mac.doFinal(data);
        } catch (GeneralSecurityException gsex) {
            throw new CryptoException(gsex);
        }
    }

    @Override
    public byte[] digest(byte[] data, MacAlgorithm macAlg) throws CryptoException {
        if (data == null) {
            throw new InvalidInputException("data is null.");
        }

        try {
            MessageDigest md = null;

            // Each MacAlgorithm maps to the plain hash of the same family, so digest lengths match
            // getLength: 20, 32 or 64 bytes.
            if (MacAlgorithm.HMAC_SHA1 == macAlg) {
                md = MessageDigest.getInstance("SHA-1");
            } else if (MacAlgorithm.HMAC_SHA256 == macAlg) {
                md = MessageDigest.getInstance("SHA-256");
            } else if (MacAlgorithm.HMAC_SHA512 == macAlg) {
                md = MessageDigest.getInstance("SHA-512");
            }

            return md.digest(data);
        } catch (GeneralSecurityException gsex) {
            throw new CryptoException(gsex);
        }
    }

    @Override
    public KeyExchange createKeyExchange() {
        // A new exchange is built on each call, so a key pair generated through one exchange is
        // not visible to another.
        return new DiffieHellmanKeyExchange();
    }
}
