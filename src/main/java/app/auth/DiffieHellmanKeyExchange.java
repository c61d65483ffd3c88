package app.auth;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This is the class that implements the Diffie-Hellman key exchange.
 * <p>
 * The key exchange uses global variables p and g and the key size initialized
 * with their respective values.
 * <p>
 * The key exchange has two phases:
 * <ul>
 * <li>1. party A generates a public key and sends this to party B.</li>
 * <li>2. party B generates a public key, sends this to party A and calculates
 * the shared secret value which is based on the public key received.</li>
 * <li>3. After phase 2 is complete, party A also calculates the shared secret
 * value based on the public key received in step 2.</li>
 * <li>4. At this point the parties have a shared secret value which is known
 * only by the this parties. This secret value is further used in the XOR
 * operation with a random value for encrypting that random value.</li>
 * </ul>
 * 
 * 
 */
class DiffieHellmanKeyExchange implements KeyExchange {

	// @formatter:off
	private BigInteger p = new BigInteger("178011905478542266528237562450159990145232156369120674273274450314442865788737020770612695252123463079567156784778466449970650770920727857050009668388144034129745221171818506047231150039301079959358067395348717066319802262019714966524135060945913707594956514672855690606794135837542707371727429551343320695239");
	private BigInteger g = new BigInteger("174068207532402095185811980123523436538604490794561350978495831040599953488455823147851597408940950725307797094915759492368300574252438761037084473467180148876118103083043754985190983472601550494691329488083395492313850000361646482644608492304078721818959999056496097769368017749273708962006689187956744210730");
	// @formatter:on
	private int keySize = 512;
	private KeyPair keyPair = null;

	@Override
	public byte[] generatePublicKey() throws CryptoException {
		try {
			keyPair = CryptoPrimitives.generateDhKeyPair(p, g, keySize);
			// The byte array returned contains the sign bit in the first byte.
			// If it is set, there is an extra byte containing 0's at the
			// beginning of the array.
			return ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
		} catch (GeneralSecurityException gsex) {
			throw new CryptoException("Failed to initialize.", gsex);
		}
	}

	/**
	 * @param publicKeyBytes
	 *            the public key received from the other side of key exchange
	 *            protocol
	 */
	public byte[] deriveSharedSecret(byte[] publicKeyBytes) throws InvalidInputException,
			CryptoException {
		if (keyPair == null) {
			throw new CryptoException("Not already initialized.");
		}

		if (publicKeyBytes == null || publicKeyBytes.length < 1) {
			throw new InvalidInputException("publicKeyBytes are null or empty.");
		}

		try {
			BigInteger Y = new BigInteger(publicKeyBytes);
			DHPublicKeySpec pubSpec = new DHPublicKeySpec(Y, p, g);

			KeyFactory factory = KeyFactory.getInstance("DH");
			PublicKey publicKey = factory.generatePublic(pubSpec);

			// Calculate shared secret based on the public key received and the
			// public
			// key generated in the generatePublicKey method.

			KeyAgreement ka = KeyAgreement.getInstance("DH");
			ka.init(keyPair.getPrivate());
			// The second argument to doPhase is a flag which is true if this is
			// the
			// last step of the protocol this value must bre "true" even if
			// there is no
			// second phase - there is only phase 1 in this case.
			ka.doPhase(publicKey, true);
			SecretKey key = ka.generateSecret("AES");
			byte[] secret = key.getEncoded();

			// The generated secret key is normally 32 bytes long, but it can
			// be prefixed with 0x00, which is skipped here.
			byte[] finalSecret = null;
			if (secret.length == 32) {
				finalSecret = Arrays.copyOfRange(secret, 0, 32);
			} else if (secret.length > 32) {
				if (secret[0] == 0) {
					finalSecret = Arrays.copyOfRange(secret, 1, 33);
				} else {
					finalSecret = Arrays.copyOfRange(secret, 0, 32);
				}
			} else {
				throw new CryptoException("Unexpected number of bytes: " + secret.length);
			}
			Arrays.fill(secret, (byte) 0);

			return finalSecret;
		} catch (GeneralSecurityException gsex) {
			throw new CryptoException("Failed to generate shared secret.", gsex);
		}
	}

	/**
	 * This method takes the public key received from the other party and
	 * calculates the shared secret based on the public key. This is not all
	 * from this method - the secret is used in a XOR operation in which a
	 * random value is input and a encrypted random value is output.
	 */
	@Override
	public byte[] encryptWithSharedSecret(byte[] publicKeyBytes, byte[] randomData)
			throws InvalidInputException, CryptoException {

		if (randomData == null || randomData.length < 1) {
			throw new InvalidInputException("randomData bytes are null or empty.");
		}

		byte[] sharedSecret = deriveSharedSecret(publicKeyBytes);

		// The shared secret is combined with the randomData bytes
		return CryptoPrimitives.xor(sharedSecret, randomData);
	}
}
