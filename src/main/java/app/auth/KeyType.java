/*
 * Key types paired with a key length in bytes and an algorithm name. The three AES entries give
 * 16, 24 or 32 bytes, and all of them use "AES".
 */
package app.auth;

/**
 * Helper enum containing types of keys like symmetric and asymmetric.
 */
public enum KeyType {

    AES_128(16, 3, "AES"),
    AES_192(24, 3, "AES"),
    AES_256(32, 3, "AES"),
    /**
     * Built with the two-argument constructor, so keySize keeps its initial 0 and getKeySize
     * returns 0 for this entry.
     */
    RSA_PUBLIC_KEY(1, "RSA");

    private int keySize = 0;
    private int kind = 1;
    private String algorithm = "RSA";

    KeyType(int keySize, int kind, String algorithm) {
        this.keySize = keySize;
        this.kind = kind;
        this.algorithm = algorithm;
    }

    KeyType(int kind, String algorithm) {
        this.kind = kind;
        this.algorithm = algorithm;

    }

    public int getKeySize() {
        return keySize;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isRsaPublicKey() {
        if (this == RSA_PUBLIC_KEY) {
            return true;
        }

        return false;
    }


}
