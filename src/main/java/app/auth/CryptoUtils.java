package app.auth;

public interface CryptoUtils {
    /**
     * Encrypts the given clearData bytes using AES working in CBC mode and PKCS5Padding.
     * <p>
     * The first block of the cipher text is always the used initial vector. The appended cipher
     * text follows, so you can extract the initial vector (IV) from first block number of encrypted
     * bytes: first block is the IV.
     * <p>
     * Before encryption, a new random IV is generated.
     * <p>
     * The cipher text length is depending on the given clear text length, for example, if a clear text
     * length is 32 bytes, the encrypted text length is 48: first block is the IV, 2 blocks of 16 bytes
     * for encrypted data.
     * <p>
     * Padding will assure that only needed blocks will be allocated and returned.
     *
     * @param clearData     the clear data to be encrypted
     * @param encryptionKey the key used to encrypt the given clearData
     * @param keyType       the key type used by the AES algorithm
     * @return the initial vector and encrypted bytes
     * @throws CryptoException thrown in case of encryption failure, exception is wrapped
     */
    byte[] encryptCbc(byte[] clearData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException;

    /**
     * Encrypts the clearData with AES working in ECB mode and NO padding algorithm.
     * <p>
     * The length of the given array of bytes and encryption key must have a length that
     * is multiple of the algorithm bloc lengths.
     *
     * @param clearData     the data to be encrypted
     * @param encryptionKey the key used to encrypt the clear data
     * @param keyType       the key type needed for encryption algorithm
     * @return the encrypted bytes
     * @throws CryptoException thrown in case of encryption failure, exception is wrapped
     */
    byte[] encryptEcb(byte[] clearData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException;

    /**
     * Performs a decryption of given encryptedData bytes using AES algorithm working in CBC mode
     * and PKCS5Padding.
     * <p>
     * The first block of the encryptedData is considered to be the initial vector and
     * is concatenated in the cipher bytes. First block from encrypted data is not a
     * block containing encrypted data, but the initial vector used for the following bytes.
     *
     * @param encryptedData the encrypted data to get the decrypted value
     * @param encryptionKey the encryption key
     * @param keyType       the key type used for encryption
     * @return the decrypted bytes from encryptedData
     * @throws CryptoException cryptographic operation failed, exception is wrapped
     */
    byte[] decryptCbc(byte[] encryptedData, byte[] encryptionKey, KeyType keyType)
            throws CryptoException;


    /**
     * Decrypts the encryptedData with AES working in ECB mode and NO padding algorithm.
     *
     * @param encryptedData the encrypted data
     * @param encryptionKey the encryption key
     * @param keyType       the key type used for encryption
     * @return the decrypted data from encrypted text
     * @throws CryptoException cryptographic operation failed, exception is wrapped
     */
    byte[] decryptEcb(byte[] encryptedData, byte[] encryptionKey, KeyType keyType) throws CryptoException;

    /**
     * Creates the HMAC operation over the data bytes, using a cryptographic
     * secret key <code>keyBytes</code>.
     *
     * @param keyBytes a cryptographic secret key bytes
     * @param data     data bytes used as input
     * @param macAlg   the mac algorithm type
     * @return a constant length key depending the HMAC algorithm used
     * @throws CryptoException
     */
    byte[] hmac(byte[] keyBytes, byte[] data, MacAlgorithm macAlg) throws CryptoException;

    /**
     * Creates a new instance of a key exchange algorithm
     *
     * @return KeyExchange
     */
    KeyExchange createKeyExchange();

    /**
     * Compute the digest for the given input depending on given MAC algorithm {@code macAlg}.
     *
     * @param data
     * @param macAlg
     * @return the computed digest for the given input.
     * @throws CryptoException
     */
    byte[] digest(byte[] data, MacAlgorithm macAlg) throws CryptoException;
}
