package belvadex.lib.crypto.firefox.keystoremanager;

import belvadex.lib.Tracer;
import belvadex.lib.crypto.PasswordCallbackHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Almacenes de certificados del sistema: el de Firefox (NSS) y el llavero de macOS.
 */
public class KeyStoreFactory {

	// nombre del proveedor PKCS#11 de NSS (SunPKCS11-Mozilla)
	private static final String NSS_PROVIDER_NAME = "Mozilla";

	private static KeyStoreFactory m_instance = null;

	// almacen de Firefox ya abierto (NSS solo se puede inicializar una vez)
	private KeyStore m_mozillaKeyStore = null;

	private KeyStoreFactory() {
	}

	public static synchronized KeyStoreFactory getInstance() {
		if (m_instance == null) {
			m_instance = new KeyStoreFactory();
		}
		return m_instance;
	}

	/**
	 * Abre en solo lectura la base de datos de certificados del perfil de Firefox del usuario,
	 * mediante SunPKCS11 en modo NSS. Si la base de datos tiene contraseña maestra se pide como un
	 * PIN.
	 * 
	 * @return el almacen, o null si no hay perfil de Firefox o no se encuentra NSS
	 */
	public synchronized KeyStore getMozillaKeyStore() {
		if (m_mozillaKeyStore != null) {
			return m_mozillaKeyStore;
		}
		try {
			File profile = findFirefoxProfile();
			if (profile == null) {
				Tracer.trace("Mozilla: no se encuentra el perfil de Firefox");
				return null;
			}
			File nssLibDir = findNSSLibraryDirectory();
			if (nssLibDir == null) {
				Tracer.trace("Mozilla: no se encuentra la libreria NSS");
				return null;
			}
			// cert9.db es una base de datos SQLite (sql:); cert8.db la antigua (secmod.db)
			String secmodDir = toConfigPath(profile);
			if (new File(profile, "cert9.db").isFile()) {
				secmodDir = "sql:" + secmodDir;
			}
			String settings = "name = " + NSS_PROVIDER_NAME + "\n"
					+ "nssLibraryDirectory = \"" + toConfigPath(nssLibDir) + "\"\n"
					+ "nssSecmodDirectory = \"" + secmodDir + "\"\n"
					+ "nssDbMode = readOnly\n"
					+ "nssModule = keystore\n";
			Tracer.trace("Mozilla: configuracion NSS {" + settings + "}");

			Provider provider = Security.getProvider("SunPKCS11").configure("--" + settings);
			// las claves de NSS solo firman con su proveedor: debe estar registrado
			Security.removeProvider(provider.getName());
			Security.addProvider(provider);

			KeyStore.CallbackHandlerProtection protection = new KeyStore.CallbackHandlerProtection(
					new PasswordCallbackHandler(""));
			KeyStore ks = KeyStore.Builder.newInstance("PKCS11", provider, protection).getKeyStore();
			Tracer.trace("Mozilla: almacen cargado (" + ks.size() + " entradas)");
			m_mozillaKeyStore = ks;
			return ks;
		} catch (Throwable ex) {
			Tracer.trace("Mozilla: no se puede abrir el almacen de Firefox", ex);
			return null;
		}
	}

	/**
	 * Llavero de macOS (KeychainStore).
	 * 
	 * @return el almacen, o null donde no lo hay
	 */
	public KeyStore getLlaveroKeyStore() {
		try {
			KeyStore ks = KeyStore.getInstance("KeychainStore");
			ks.load(null, null);
			return ks;
		} catch (Exception ex) {
			Tracer.trace("No hay llavero (KeychainStore): " + ex.getMessage());
			return null;
		}
	}

	// directorios de Firefox (con profiles.ini) segun el sistema
	private static List<File> firefoxDirectories() {
		String home = System.getProperty("user.home");
		List<File> dirs = new ArrayList<File>();
		String appData = System.getenv("APPDATA");
		if (appData != null) {
			dirs.add(new File(appData, "Mozilla" + File.separator + "Firefox"));
		}
		dirs.add(new File(home, "Library" + File.separator + "Application Support" + File.separator + "Firefox"));
		dirs.add(new File(home, ".mozilla" + File.separator + "firefox"));
		return dirs;
	}

	/**
	 * Perfil de Firefox: el marcado como Default=1 o, si no, el primero de profiles.ini. Debe tener
	 * base de datos de certificados.
	 */
	private static File findFirefoxProfile() throws Exception {
		for (File dir : firefoxDirectories()) {
			File ini = new File(dir, "profiles.ini");
			if (!ini.isFile()) {
				continue;
			}
			List<File> candidates = new ArrayList<File>();
			for (Map<String, String> section : readIni(ini).values()) {
				String path = section.get("Path");
				if (path != null) {
					File profile = "0".equals(section.get("IsRelative")) ? new File(path) : new File(dir, path);
					candidates.add("1".equals(section.get("Default")) ? 0 : candidates.size(), profile);
				}
			}
			for (File profile : candidates) {
				if (new File(profile, "cert9.db").isFile() || new File(profile, "cert8.db").isFile()) {
					Tracer.trace("Mozilla: perfil " + profile);
					return profile;
				}
			}
		}
		return null;
	}

	// secciones de un fichero .ini: nombre -> (clave -> valor)
	private static Map<String, Map<String, String>> readIni(File ini) throws Exception {
		Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
		Map<String, String> current = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ini), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					current = new LinkedHashMap<String, String>();
					sections.put(line.substring(1, line.length() - 1), current);
				} else if (current != null && line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					current.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
		return sections;
	}

	/**
	 * Directorio con las librerias nss3 y softokn3: las del sistema o las que trae Firefox.
	 */
	private static File findNSSLibraryDirectory() {
		List<String> dirs = new ArrayList<String>();
		String programFiles = System.getenv("ProgramFiles");
		if (programFiles != null) {
			dirs.add(programFiles + File.separator + "Mozilla Firefox");
		}
		String programFilesX86 = System.getenv("ProgramFiles(x86)");
		if (programFilesX86 != null) {
			dirs.add(programFilesX86 + File.separator + "Mozilla Firefox");
		}
		dirs.add("/Applications/Firefox.app/Contents/MacOS");
		dirs.add("/usr/lib64");
		dirs.add("/usr/lib/x86_64-linux-gnu");
		dirs.add("/usr/lib/aarch64-linux-gnu");
		dirs.add("/usr/lib/i386-linux-gnu");
		dirs.add("/usr/lib/arm-linux-gnueabihf");
		dirs.add("/usr/lib");
		dirs.add("/usr/lib64/firefox");
		dirs.add("/usr/lib/firefox");
		dirs.add("/usr/lib/firefox-esr");
		dirs.add("/opt/firefox");
		for (String dir : dirs) {
			File d = new File(dir);
			if (new File(d, System.mapLibraryName("nss3")).isFile()
					&& new File(d, System.mapLibraryName("softokn3")).isFile()) {
				return d;
			}
		}
		return null;
	}

	// ruta para la configuracion de SunPKCS11: entre comillas la barra invertida escapa, se usa '/'
	private static String toConfigPath(File file) {
		return file.getAbsolutePath().replace('\\', '/');
	}
}
