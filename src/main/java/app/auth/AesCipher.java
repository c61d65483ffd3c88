package app.auth;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>
 * Provides operations for AES encryption and decryption. The IV takes a different format, when
 * using each mode:
 * <ul>
 * <li>ECB: no IV is used.</li>
 * <li>CBC: an initial IV must be in the first 16 bytes of encrypted text.</li>
 * </ul>
 * 
 */
class AesCipher {

    /**
     * Decrypts the encryptedData bytes using an AES algorithm working in {@code CipherSpec.Mode.CBC} and
     * {@code CipherSpec.Padding.PKCS5Padding}.
     * <p>
     * The first block of the {@code encryptedData} is considered to be the initial vector and
     * is concatenated in the cipher bytes. First block from encrypted data is not a
     * block containing encrypted data, but the initial vector used for the following bytes.
     * <p>
     *
     * @param encryptedData the encrypted data to get the decrypted value
     * @param encryptionKey the encryption key
     * @param keyType       the key type used for encryption
     * @return the decrypted bytes from encryptedData
     * @throws CryptoException cryptographic operation failed, exception is wrapped
     */
    static byte[] decryptCbc(byte[] encryptedData, byte[] encryptionKey, KeyType keyType) throws
            CryptoException {

        SecretKey key = CryptoPrimitives.newSecretKey(keyType, encryptionKey);
        CipherSpec cipherSpec = new CipherSpec(CipherSpec.Mode.CBC, CipherSpec.Padding.PKCS5Padding);
        return decrypt(encryptedData, key, keyType, cipherSpec);
    }

    /**
     * Decrypts the encryptedData bytes using an AES algorithm working in {@code CipherSpec.Mode.ECB} and
     * {@code CipherSpec.Padding.NoPadding}.
     * <p>
     *
     *
     * @param encryptedData the encrypted data to get the decrypted value
     * @param encryptionKey the encryption key
     * @param keyType       the key type used for encryption
     * @return the decrypted bytes from encryptedData
     * @throws CryptoException cryptographic operation failed, exception is wrapped
     */
    static byte[] decryptEcb(byte[] encryptedData, byte[] encryptionKey, KeyType keyType) throws
            CryptoException {

        SecretKey key = CryptoPrimitives.newSecretKey(keyType, encryptionKey);
        CipherSpec cipherSpec = new CipherSpec(CipherSpec.Mode.ECB, CipherSpec.Padding.NoPadding);
        return decrypt(encryptedData, key, keyType, cipherSpec);
    }

    /**
     * Encrypts the given clearData bytes using AES working in {@code CipherSpec.Mode.CBC} and
     * {@code CipherSpec.Padding.PKCS5Padding}.
     * <p>
     * The first block of the cipher text is always the used initial vector. The appended cipher
     * text follows, so you can extract the initial vector (IV) from first block number of
     * encrypted bytes: first block is the IV.
     * <p>
     * Before encryption, a new random IV is generated.
     * <p>
     * The cipher text length is depending on the given clear text length, for example, if a clear text
     * length is 32 bytes, the encrypted text length is 48: first block is the IV, 2 blocks of 16 bytes
     * for encrypted data.
     * <p>
     * Padding will assure that only needed blocks will be allocated and returned.
     * <p>
     *
     * @param clearData     the clear data to be encrypted
     * @param encryptionKey the key used to encrypt the given clearData
     * @param keyType       the key type used by the AES algorithm
     * @return the initial vector and encrypted bytes
     * @throws CryptoException thrown in case of encryption failure, exception is wrapped
     */
    static byte[] encryptCbc(byte[] clearData, byte[] encryptionKey, KeyType keyType) throws
            CryptoException {
        SecretKey key = CryptoPrimitives.newSecretKey(keyType, encryptionKey);
        CipherSpec cipherSpec = new CipherSpec(CipherSpec.Mode.CBC, CipherSpec.Padding.PKCS5Padding);
        return encrypt(clearData, key, keyType, cipherSpec);
    }

    /**
     * Encrypts the given clearData bytes using AES working in {@code CipherSpec.Mode.ECB} and
     * {@code CipherSpec.Padding.NoPadding}.
     * <p>
     *
     * @param clearData     the clear data to be encrypted
     * @param encryptionKey the key used to encrypt the given clearData
     * @param keyType       the key type used by the AES algorithm
     * @return the encrypted bytes
     * @throws CryptoException thrown in case of encryption failure, exception is wrapped
     */
    static byte[] encryptEcb(byte[] clearData, byte[] encryptionKey, KeyType keyType) throws
            CryptoException {

        SecretKey key = CryptoPrimitives.newSecretKey(keyType, encryptionKey);
        CipherSpec cipherSpec = new CipherSpec(CipherSpec.Mode.ECB, CipherSpec.Padding.NoPadding);
        return encrypt(clearData, key, keyType, cipherSpec);
    }

    private static byte[] decrypt(byte[] encryptedData, SecretKey key, KeyType keyType, CipherSpec cipherSpec)
            throws InvalidInputException, CryptoException {
        if (encryptedData == null) {
            throw new InvalidInputException("encryptedData bytes must not be null.");
        }

        try {
            CipherSpec.checkCompatibility(cipherSpec);

            Cipher cipher = Cipher.getInstance(cipherSpec.describe(keyType));

            byte[] decryptedData = null;
            switch (cipherSpec.getMode()) {
                case ECB:
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    decryptedData = cipher.doFinal(encryptedData);
                    break;
                case CBC:
                    // The first block of the encrypted data is considered always the IV
                    // that is initialized in the cipher.
                    int ivLength = IvGenerator.getIvLength(keyType);

                    if (encryptedData.length < ivLength) {
                        throw new GeneralSecurityException("Missing IV or wrong encrypted bytes.");
                    }
                    byte[] init = new byte[ivLength];
                    System.arraycopy(encryptedData, 0, init, 0, ivLength);
                    byte[] encrypted = new byte[encryptedData.length - ivLength];
                    System.arraycopy(encryptedData, ivLength, encrypted, 0, encrypted.length);

                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(init));
                    decryptedData = cipher.doFinal(encrypted);
                    break;
            }

            return decryptedData;

        } catch (GeneralSecurityException gcex) {
            throw new CryptoException("Decryption data failed", gcex);
        }
    }

    private static byte[] encrypt(byte[] clearData, SecretKey key, KeyType keyType, CipherSpec cipherSpec)
            throws InvalidInputException, CryptoException {
        if (clearData == null) {
            throw new InvalidInputException("clearData must not be null.");
        }

        try {
            CipherSpec.checkCompatibility(cipherSpec);

            Cipher cipher = Cipher.getInstance(cipherSpec.describe(keyType));

            byte[] encryptedData = null;

            switch (cipherSpec.getMode()) {
                case ECB:
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    encryptedData = cipher.doFinal(clearData);
                    break;
                case CBC:
                    byte[] init = generateIv(keyType);
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(init));

                    // Prepend the IV at position 0 in the array.
                    // Append encrypted data to the IV.
                    encryptedData = CryptoPrimitives.concat(init, cipher.doFinal(clearData));
                    break;
            }
            return encryptedData;

        } catch (GeneralSecurityException gcex) {
            throw new CryptoException("Encryption data failed", gcex);
        }
    }

    private static byte[] generateIv(KeyType keyType) throws GeneralSecurityException {
        return new IvGenerator(keyType).generate();
    }
}
