/*
 * HMAC algorithms with their output length in bytes; hmac also requires keys at least this long.
 */
package app.auth;

/**
 * Hash algorithms supported for computing a MAC.
 */
public enum MacAlgorithm {

	HMAC_SHA1("HmacSHA1", 20), HMAC_SHA256("HmacSHA256", 32), HMAC_SHA512("HmacSHA512", 64);


	private String algorithm;
	private int length;

	private MacAlgorithm(String algorithm, int length) {
		this.algorithm = algorithm;
		this.length = length;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getLength() {
		return length;
	}
}
