/*
 * Static helpers for key material: a secret key checked against its key type's length, byte
 * concatenation, random bytes, a DH key pair and an equal-length xor. Bad lengths raise
 * InvalidInputException.
 */
package app.auth;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Low-level helpers shared by AesCipher, IvGenerator and DiffieHellmanKeyExchange.
 */
class CryptoPrimitives {

    /**
     * The key bytes must have the length of the key type, e.g. 32 bytes for AES_256.
     */
    static SecretKey newSecretKey(KeyType keyType, byte[] keyBytes) throws InvalidInputException {
        if (keyBytes == null) {
            throw new InvalidInputException("key bytes must not be null.");
        }
        // The check is on bytes, so a key of the wrong length is refused before SecretKeySpec is
        // built.
        if (keyBytes.length != keyType.getKeySize()) {
            throw new InvalidInputException("key must have " + keyType.getKeySize() + " bytes, not " + keyBytes.length);
        }
        return new SecretKeySpec(keyBytes, keyType.getAlgorithm());
    }

    static byte[] concat(byte[] a, byte[] b) {
        // The result has length a.length + b.length, with a first and b after it.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static byte[] randomBytes(SecureRandom random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * keySize is the length in bits of the private value.
     */
    static KeyPair generateDhKeyPair(BigInteger p, BigInteger g, int keySize) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        // An unavailable DH provider or unusable parameters surface as a GeneralSecurityException.
        generator.initialize(new DHParameterSpec(p, g, keySize));
        return generator.generateKeyPair();
    }

    /**
     * Both arrays must have the same length.
     */
    static byte[] xor(byte[] a, byte[] b) throws InvalidInputException {
        if (a.length != b.length) {
            throw new InvalidInputException("xor needs arrays of one length: " + a.length + " and " + b.length);
        }
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // Byte by byte, e.g. 0x0f ^ 0xff gives 0xf0.
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }
}
