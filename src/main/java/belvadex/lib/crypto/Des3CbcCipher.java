package belvadex.lib.crypto;

import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado simetrico con password: DESede/CBC/PKCS5Padding.
 * 
 * La clave se deriva del password y de una sal aleatoria con
 * PBKDF2WithHmacSHA256. La salida es: sal (16 bytes), valor de comprobacion
 * del password (8 bytes, derivado junto a la clave), IV (8 bytes) y los datos
 * cifrados. Al descifrar con un password erroneo el valor de comprobacion no
 * coincide y se produce un error antes de escribir nada.
 */
public class Des3CbcCipher {
	private static final int SALT_LENGTH = 16;
	private static final int KEY_LENGTH = 24;
	private static final int CHECK_LENGTH = 8;
	private static final int IV_LENGTH = 8;
	private static final int ITERATIONS = 65536;
	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

	/**
	 * cifrar; cierra los dos flujos al terminar
	 * 
	 * @param password
	 *            password
	 * @param is
	 *            datos en claro
	 * @param os
	 *            datos cifrados
	 */
	public void cipher(String password, InputStream is, OutputStream os) throws Exception {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			random.nextBytes(salt);
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			byte[] derived = derive(password, salt);

			// cabecera: sal, comprobacion e IV
			os.write(salt);
			os.write(derived, KEY_LENGTH, CHECK_LENGTH);
			os.write(iv);

			process(init(Cipher.ENCRYPT_MODE, derived, iv), is, os);
		} finally {
			is.close();
			os.close();
		}
	}

	/**
	 * descifrar; cierra los dos flujos al terminar
	 * 
	 * @param password
	 *            password
	 * @param is
	 *            datos cifrados con cipher
	 * @param os
	 *            datos en claro
	 */
	public void decipher(String password, InputStream is, OutputStream os) throws Exception {
		try {
			DataInputStream dis = new DataInputStream(is);
			byte[] salt = new byte[SALT_LENGTH];
			dis.readFully(salt);
			byte[] check = new byte[CHECK_LENGTH];
			dis.readFully(check);
			byte[] iv = new byte[IV_LENGTH];
			dis.readFully(iv);

			// comprobar el password
			byte[] derived = derive(password, salt);
			if (!MessageDigest.isEqual(check,
					Arrays.copyOfRange(derived, KEY_LENGTH, KEY_LENGTH + CHECK_LENGTH))) {
				throw new i18nE(i18n.get("ERR_INCORRECTPPASSWORD"));
			}

			process(init(Cipher.DECRYPT_MODE, derived, iv), dis, os);
		} finally {
			is.close();
			os.close();
		}
	}

	/**
	 * clave y valor de comprobacion derivados del password y la sal
	 */
	private static byte[] derive(String password, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS,
				(KEY_LENGTH + CHECK_LENGTH) * 8);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
					.getEncoded();
		} finally {
			spec.clearPassword();
		}
	}

	/**
	 * cifrador DESede/CBC con la clave derivada y el IV
	 */
	private static Cipher init(int mode, byte[] derived, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(derived, 0, KEY_LENGTH, "DESede"), new IvParameterSpec(iv));
		return cipher;
	}

	private static void process(Cipher cipher, InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			byte[] out = cipher.update(buffer, 0, n);
			if (out != null) {
				os.write(out);
			}
		}
		os.write(cipher.doFinal());
		os.flush();
	}
}
