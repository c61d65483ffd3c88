package app.auth;

import java.security.GeneralSecurityException;

/**
 * Mode and padding of an AES cipher, described as a JCA transformation such as
 * "AES/CBC/PKCS5Padding".
 */
class CipherSpec {

    enum Mode {
        ECB, CBC
    }

    enum Padding {
        PKCS5Padding, NoPadding
    }

    private final Mode mode;
    private final Padding padding;

    CipherSpec(Mode mode, Padding padding) {
        this.mode = mode;
        this.padding = padding;
    }

    Mode getMode() {
        return mode;
    }

    /**
     * AesCipher pairs CBC with PKCS5Padding and ECB with NoPadding; any other pairing is refused.
     */
    static void checkCompatibility(CipherSpec spec) throws GeneralSecurityException {
        boolean cbc = spec.mode == Mode.CBC && spec.padding == Padding.PKCS5Padding;
        boolean ecb = spec.mode == Mode.ECB && spec.padding == Padding.NoPadding;
        if (!cbc && !ecb) {
            throw new GeneralSecurityException("Unsupported cipher: " + spec.mode + "/" + spec.padding);
        }
    }

    String describe(KeyType keyType) {
        return keyType.getAlgorithm() + "/" + mode.name() + "/" + padding.name();
    }
}
