/*
 * Signals a rejected argument; callers catching CryptoException also catch it.
 */
package app.auth;

public class InvalidInputException extends CryptoException {

	public InvalidInputException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidInputException(String message) {
		// Delegates with a null cause.
		this(message, null);
	}
}
