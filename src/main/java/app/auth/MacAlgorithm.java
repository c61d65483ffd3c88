package app.auth;

/**
 * Hash algorithms supported for computing a MAC.
 */
public enum MacAlgorithm {

	HMAC_SHA1("HmacSHA1", 20), HMAC_SHA256("HmacSHA256", 32), HMAC_SHA512("HmacSHA512", 64);


	private String algorithm;
	private int length;

	private MacAlgorithm(String name, int keySize) {
		this.algorithm = name;
		this.length = keySize;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getLength() {
		return length;
	}
}
