/*
 * Checked exception that the password handler wraps in an IOException when no PIN results.
 */
package belvadex.lib.crypto;

public class PasswordCallbackCanceledException extends Exception {
	private static final long serialVersionUID = -2303864363008842012L;	
}
