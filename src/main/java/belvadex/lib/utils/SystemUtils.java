/*
 * Reports the operating system family from the os.name property, which is read once into a shared
 * instance; if the property is absent the name is empty, so every check returns false.
 */
package belvadex.lib.utils;

import java.util.Locale;

/**
 * Sistema operativo en el que se ejecuta la aplicacion.
 */
public class SystemUtils {

	private static final SystemUtils m_instance = new SystemUtils(System.getProperty("os.name", ""));

	private final String m_osName;

	private SystemUtils(String osName) {
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		m_osName = osName.toLowerCase(Locale.ROOT);
	}

	public static SystemUtils getInstance() {
		return m_instance;
	}

	public boolean isWindows() {
		return m_osName.startsWith("windows");
	}

	public boolean isMac() {
		return m_osName.contains("mac");
	}

	public boolean isUnix() {
		return m_osName.contains("nix") || m_osName.contains("nux") || m_osName.contains("aix")
				|| m_osName.contains("sunos") || m_osName.contains("bsd");
	}
}
