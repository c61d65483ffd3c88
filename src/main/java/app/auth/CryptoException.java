/*
 * Checked exception that carries cryptographic failures, often wrapping a lower-level security
 * error.
 */
package app.auth;

public class CryptoException extends Exception {

	public CryptoException(Throwable cause) {
		super(cause);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoException(String message) {
		super(message);
	}
}
