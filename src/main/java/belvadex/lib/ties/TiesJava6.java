package belvadex.lib.ties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * Clave publica TIES: un par de claves RSA generado una vez por ejecucion.
 */
public class TiesJava6 {
	private static final int KEY_SIZE = 2048;

	// par de claves de esta ejecucion
	private static KeyPair m_keyPair = null;

	/**
	 * obtener la clave publica
	 * 
	 * @return la codificacion X.509 de la clave publica RSA en base64
	 */
	public static synchronized String getPublic() throws Exception {
		if (m_keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(KEY_SIZE);
			m_keyPair = generator.generateKeyPair();
		}
		return Base64.getEncoder().encodeToString(m_keyPair.getPublic().getEncoded());
	}
}
