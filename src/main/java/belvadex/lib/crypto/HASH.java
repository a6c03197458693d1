package belvadex.lib.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculo de resumenes (hash). El algoritmo se nombra como en MessageDigest: "SHA-1", "SHA-256"...
 */
public class HASH {

	private HASH() {
	}

	/**
	 * Calcula el resumen de todo el flujo de entrada y lo escribe en el de salida. Cierra ambos
	 * flujos.
	 * 
	 * @param is datos de entrada
	 * @param os destino del resumen (binario)
	 * @param algo algoritmo, p.e. "SHA-256"
	 */
	public static void hash(InputStream is, OutputStream os, String algo) throws Exception {
		try {
			byte[] digest = digest(is, algo);
			os.write(digest);
			os.flush();
		} finally {
			try {
				is.close();
			} finally {
				os.close();
			}
		}
	}

	/**
	 * Calcula el resumen del contenido de un fichero.
	 * 
	 * @param file ruta del fichero
	 * @param algo algoritmo, p.e. "SHA-256"
	 * @return resumen
	 */
	public static byte[] hash(String file, String algo) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			return digest(is, algo);
		} finally {
			is.close();
		}
	}

	/**
	 * Calcula el resumen de unos datos.
	 * 
	 * @param data datos
	 * @param algo algoritmo, p.e. "SHA-256"
	 * @return resumen
	 */
	public static byte[] hash(byte[] data, String algo) throws Exception {
		return MessageDigest.getInstance(algo).digest(data);
	}

	private static byte[] digest(InputStream is, String algo) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algo);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			md.update(buffer, 0, n);
		}
		return md.digest();
	}
}
