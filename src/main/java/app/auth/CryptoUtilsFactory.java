package app.auth;

/**
 * Creates new instance for a {@link CryptoUtils} interface, all details of its implementation
 * are hidden by this interface.
 */
public class CryptoUtilsFactory {
	
	public static CryptoUtils create() {
		return new CryptoUtilsImpl();
	}
}
