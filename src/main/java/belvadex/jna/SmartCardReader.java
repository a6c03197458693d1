/*
 * Base for readers that list PKCS#11 token labels through native libraries: the constructor
 * requires at least one library path and keeps them in libs, and subclasses implement initialize
 * and getLabel.
 */
package belvadex.jna;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

public abstract class SmartCardReader {

	protected final List<String> libs;

	public SmartCardReader(final String... libs) {
		if (libs == null || libs.length == 0) {
			throw new InvalidParameterException(
					"Need native libraries to access the smart card. Use 'com.jesjobom.pkcs11.NativeLibsUtils#getAvailableLibs()' to get them.");
		}
		this.libs = Arrays.asList(libs);
	}

	/**
	 * Sets up the native libraries.
	 *
	 * @param libraries
	 */
	public abstract void initialize(String... libraries);

	public abstract String[] getLabel();
}
