/*
 * Encrypts and decrypts short strings with the password-based cipher named by
 * Parameter.ENCRYPT_ALGORITHM. The constructor derives one SecretKey from the password; each
 * encrypt call draws a fresh random salt, encrypts the UTF-8 bytes and returns Base64 of salt
 * followed by ciphertext, and decrypt splits that layout back apart with the same stored key and
 * the salt it finds.
 */
package belvadex.lib.utils;

import belvadex.lib.Parameter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Cifrado de textos con una contrasena (Parameter.ENCRYPT_ALGORITHM). Lo usa
 * la cache del PIN.
 */
public class CifradoUtils {

	/**
	 * The salt is written unencrypted in front of each output, so decrypt relies on this exact
	 * length; for example 8 salt bytes plus 16 cipher bytes give 24 bytes, which encode to 32
	 * Base64 characters.
	 */
	private static final int SALT_LENGTH = 8;
	private static final int ITERATIONS = 1000;

	private static final SecureRandom m_random = new SecureRandom();

	private final SecretKey m_key;

	/**
	 * @param password contrasena de la que se deriva la clave
	 */
	public CifradoUtils(String password) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
		try {
			m_key = SecretKeyFactory.getInstance(Parameter.ENCRYPT_ALGORITHM).generateSecret(spec);
		} finally {
			spec.clearPassword();
		}
	}

	/**
	 * contrasena aleatoria
	 */
	public static String generatePassword() {
		// 24 random bytes encode to exactly 32 URL-safe Base64 characters, with no padding.
		byte[] bytes = new byte[24];
		m_random.nextBytes(bytes);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * cifrar un texto
	 * 
	 * @return base64 de la sal seguida del texto cifrado
	 */
	public String encrypt(String text) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LENGTH];
		m_random.nextBytes(salt);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(salt, SALT_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, SALT_LENGTH, encrypted.length);
		return java.util.Base64.getEncoder().encodeToString(out);
	}

	/**
	 * descifrar un texto cifrado con encrypt
	 */
	public String decrypt(String encrypted) throws GeneralSecurityException {
		byte[] in = java.util.Base64.getDecoder().decode(encrypted.trim());
		// Input no longer than the salt holds no ciphertext, so it is rejected before any cipher
		// is built.
		if (in.length <= SALT_LENGTH) {
			throw new GeneralSecurityException("Texto cifrado incompleto");
		}
		byte[] salt = Arrays.copyOf(in, SALT_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, salt).doFinal(in, SALT_LENGTH, in.length - SALT_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, byte[] salt) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(Parameter.ENCRYPT_ALGORITHM);
		cipher.init(mode, m_key, new PBEParameterSpec(salt, ITERATIONS));
		return cipher;
	}
}
