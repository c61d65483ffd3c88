/*
 * Callers must call generatePublicKey before encrypting with the peer's public key.
 */
package app.auth;

public interface KeyExchange {

    byte[] generatePublicKey() throws CryptoException;

    byte[] encryptWithSharedSecret(byte[] publicKeyBytes, byte[] randomData) throws InvalidInputException, CryptoException;
}
