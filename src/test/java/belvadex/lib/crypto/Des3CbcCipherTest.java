/*
 * Tests password-based DESede/CBC ciphering in Des3CbcCipher and the public key from TiesJava6.
 * The run helper pipes a byte array through a new cipher or decipher call and returns the bytes
 * written. The tests cover round trips, varying output for the same input, rejection of wrong
 * passwords, and key size.
 */
package belvadex.lib.crypto;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.i18nE;
import belvadex.lib.ties.TiesJava6;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Cifrado DESede/CBC con password y clave publica TIES. */
class Des3CbcCipherTest {

	static byte[] run(boolean cipher, String password, byte[] in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cipher) {
			new Des3CbcCipher().cipher(password, new ByteArrayInputStream(in), out);
		} else {
			new Des3CbcCipher().decipher(password, new ByteArrayInputStream(in), out);
		}
		return out.toByteArray();
	}

	@Test
	void cipherThenDecipherGivesInputBackWithRandomSalt() throws Exception {
		byte[] data = new byte[20000];
		new java.util.Random(1).nextBytes(data);
		// Ciphering the same data twice with the same password gives different bytes, so the
		// output is not fixed for a given input.
		byte[] c1 = run(true, "clave", data), c2 = run(true, "clave", data);
		assertFalse(java.util.Arrays.equals(c1, c2));
		assertArrayEquals(data, run(false, "clave", c1));
		// Empty input also survives a cipher and decipher round trip.
		assertArrayEquals(new byte[0], run(false, "clave", run(true, "clave", new byte[0])));
	}

	@Test
	void wrongPasswordFails() throws Exception {
		byte[] c = run(true, "clave", "secreto".getBytes());
		// A case change, an extra character and the empty password must each make decipher throw
		// i18nE.
		for (String wrong : new String[] { "Clave", "clave2", "" }) {
			assertThrows(i18nE.class, () -> run(false, wrong, c));
		}
	}

	@Test
	void tiesPublicKeyIsOneRsaKeyPerRun() throws Exception {
		String key = TiesJava6.getPublic();
		// A second call returns the same key, and its modulus is 2048 bits.
		assertEquals(key, TiesJava6.getPublic());
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		assertEquals(2048, pub.getModulus().bitLength());
	}
}
