package belvadex.jna;

import belvadex.lib.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JNAUtils {

	private JNAUtils() { }
	
	/**
	 * Retorna las etiquetas de los tokens PKCS#11 accesibles mediante las
	 * librerías configuradas que existen en el sistema
	 */
	public static List<String> getSubjectsPKCS11() throws Exception {
		// The key is the same as Parameter.PKCS11_LIBRARYLIST, and its value is the ';'-joined
		// driver list built by the Parameter constructor.
		String[] listaLibrerias = Parameter.getValue("crypto-pkcs11libs").split(";");
		List<String> libreriasDisponibles = findLibs(listaLibrerias);
		// sin librerias no hay tokens (NativeReader no admite una lista vacia)
		if (libreriasDisponibles.isEmpty()) {
			return new ArrayList<>();
		}

		SmartCardReader reader = new NativeReader(libreriasDisponibles.toArray(new String[0]));

		String[] label = reader.getLabel();

		return new ArrayList<>(Arrays.asList(label));
	}

	private static List<String> findLibs(String... listaLibrerias) {
		List<String> foundLibs = new ArrayList<>();
		for (String lib : listaLibrerias) {
			File file = new File(lib);
			// Configured paths not present on this machine are dropped, and the ones kept are made
			// absolute.
			if (file.exists()) {
				foundLibs.add(file.getAbsolutePath());
			}
		}
		return foundLibs;
	}
}
