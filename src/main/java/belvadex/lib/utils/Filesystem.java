package belvadex.lib.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Lectura y escritura de ficheros y recursos del class path.
 */
public class Filesystem {

	/**
	 * abrir un recurso del class path
	 * 
	 * @param path ruta absoluta del recurso, p.e. /resources/ca.properties
	 * @return flujo del recurso, que cierra el llamante
	 * @throws FileNotFoundException si el recurso no existe
	 */
	public static InputStream getResource(String path) throws IOException {
		InputStream is = Filesystem.class.getResourceAsStream(path);
		if (is == null) {
			throw new FileNotFoundException("No existe el recurso " + path);
		}
		return is;
	}

	/**
	 * contenido completo de un recurso del class path
	 */
	public static byte[] readResourceContents(String path) throws IOException {
		try (InputStream is = getResource(path)) {
			return is.readAllBytes();
		}
	}

	/**
	 * contenido completo de un fichero
	 */
	public static byte[] readFileContents(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/**
	 * escribir un fichero, sustituyendo su contenido si ya existe
	 */
	public static void writeContentsToFile(String path, byte[] contents) throws IOException {
		Files.write(Paths.get(path), contents);
	}
}
