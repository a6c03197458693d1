/*
 * Contract for reading back collected KeyStore password protection.
 */
package belvadex.lib.crypto;

import java.security.KeyStore;

public interface PasswordExtractor {
	KeyStore.PasswordProtection getPasswordProtection();
}
