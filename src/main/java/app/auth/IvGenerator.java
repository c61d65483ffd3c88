package app.auth;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The class is intended to be used as an IV generator - a class able
 * to return an IV for the AES algorithm! See {@link #generate()}.
 *
 * The object must be also initialized with a {@link KeyType}, parameter used
 * to get the IV length.
 *
 */
class IvGenerator {

    private SecureRandom random = null;
    private KeyType keyType = null;

    IvGenerator(KeyType keyType) {
        random = new SecureRandom();
        this.keyType = keyType;
    }

    byte[] generate() throws GeneralSecurityException {
        return CryptoPrimitives.randomBytes(random, getIvLength(keyType));
    }

    /**
     *
     * @param keyType the key type the IV is used with
     * @return the IV length
     * @throws GeneralSecurityException if the key type is rsa or not supported, method throws such exception
     */
    static int getIvLength(KeyType keyType) throws GeneralSecurityException {
        int IV_LENGTH = -1;

        switch (keyType) {
            case AES_128:
            case AES_192:
            case AES_256:
                IV_LENGTH = 16;
                break;
            default:
                throw new GeneralSecurityException("IV not supported for given keyType :" + keyType.name());

        }

        return IV_LENGTH;
    }
}
