/*
 * Exercises public HiAPI calls with JUnit: password ciphering and deciphering, CAdES signing from
 * a PKCS#12 store with CMS verification, file inputs and outputs, and informational calls. Each
 * test drives one HiAPI object. It loads inputs with addInput or addInputWithAttachment, runs one
 * operation, then reads outputs or getLastError. clearInputs runs between operations so that
 * earlier inputs don't feed the next call. Before each test the global Parameter state and the
 * scripted Dialogs are reset. Answers queued with Dialogs.answer then drive the prompts and error
 * dialogs the API opens, and Dialogs.seen records their text.
 */
package belvadex.hiapi;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.Parameter;
import belvadex.lib.i18n;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.*;

import support.Certs;
import support.Dialogs;

/** Llamadas publicas de HiAPI que no usa el programa de protocolo. */
class HiAPICallsTest {
	/**
	 * JUnit's default per-method lifecycle builds a new test object for each test, so each test
	 * starts with a fresh HiAPI.
	 */
	HiAPI api = new HiAPI();

	@BeforeEach
	void reset() {
		// Option values set through Parameter and dialog answers or text from an earlier test
		// would otherwise leak into this one.
		Parameter.clean();
		Dialogs.reset();
	}

	/**
	 * Binary content such as signatures or ciphered bytes is passed to the inline-binary input
	 * type as Base64 text.
	 */
	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	@Test
	void cipherRoundTripAndWrongPassword() throws Exception {
		String text = "datos cifrados ñ";
		api.addInput("inline-text", text, "inline", null, null);
		assertTrue(api.cipher("clave"));
		// The ciphered output, read with true, is later given back as inline-binary content, while
		// the deciphered text is read with false.
		String ciphered = api.getOutputContent(0, true);

		api.clearInputs();
		api.addInput("inline-binary", ciphered, "inline", null, null);
		// The queued answer serves the password dialog that "*gui" opens, and the test then checks
		// that the dialog showed the password prompt.
		Dialogs.answer("clave>GUI_OKBUTTON");
		assertTrue(api.decipher("*gui"));
		assertEquals(text, api.getOutputContent(0, false));
		assertTrue(Dialogs.seen().contains(i18n.get("GUI_CIPHERDECIPHERPASSWORD").translate()));

		// With a wrong password, decipher returns false, sets ERR_CANNOTDECIPHERDOCUMENT and shows
		// that message in a dialog, which the queued OK answer closes.
		Dialogs.answer("GUI_OKBUTTON");
		assertFalse(api.decipher("otra"));
		assertEquals("ERR_CANNOTDECIPHERDOCUMENT", api.getLastError());
		assertTrue(Dialogs.seen().contains(i18n.get("ERR_CANNOTDECIPHERDOCUMENT").translate()));
	}

	@Test
	void verifyAttachedAndDetachedSignatures() throws Exception {
		KeyPair kp = Certs.keyPair();
		// The certificate is self-signed: issuer and subject are both CN=Firmante with the same
		// key pair, and its serial number is 1.
		Certificate cert = Certs.cert("CN=Firmante", kp, "CN=Firmante", kp, BigInteger.ONE, -1, 1, Certs.SIGNING, null);
		File p12 = File.createTempFile("hiapi", ".p12"), data = File.createTempFile("hiapi", ".txt");
		p12.deleteOnExit();
		data.deleteOnExit();
		// The PKCS#12 file holds the key under alias firmante with password 1234, which
		// setCryptoStorePkcs12 then opens.
		Certs.store(Certs.p12("firmante", kp.getPrivate(), "1234", cert), "1234", p12.toPath());
		Files.write(data.toPath(), "hola".getBytes());

		// The dlgsign-show option is set to 0 before signing, and no answer is queued for a
		// signing dialog.
		api.setOption("dlgsign-show", "0");
		assertTrue(api.setCryptoStorePkcs12(p12.getPath(), "1234"));
		byte[][] sigs = new byte[2][];
		String[] types = { "cades-sign-attached", "cades-sign-dettached" };
		// The same text is signed once attached and once detached; only the detached result needs
		// the data supplied again to verify.
		for (int i = 0; i < 2; i++) {
			api.clearInputs();
			api.addInput("inline-text", "hola", "inline", null, null);
			assertTrue(api.sign(types[i]), api.getLastError());
			sigs[i] = api.getOutputContentAsByteArray(0);
		}

		assertTrue(verify(sigs[0], null));
		api.clearInputs();
		// The detached signature is checked against the data file, given as a file attachment
		// whose output type is none.
		api.addInputWithAttachment("inline-binary", b64(sigs[1]), "file", data.getPath(), "none", "", null);
		assertTrue(api.verify("cms-verify-dettached"), api.getLastError());

		// firmas alteradas (un byte del valor de firma) y datos distintos de los firmados
		Dialogs.answer("GUI_OKBUTTON", "GUI_OKBUTTON", "GUI_OKBUTTON");
		// Three OK answers were queued, one for the error dialog of each failing verify call
		// below.
		assertFalse(verify(tamper(sigs[0]), null));
		assertFalse(verify(tamper(sigs[1]), "hola"));
		// An untouched detached signature must also fail when checked against data other than what
		// was signed.
		assertFalse(verify(sigs[1], "adios"));
	}

	/**
	 * Finds the signer's signature value inside the DER encoding by mapping both to ISO-8859-1
	 * strings, where each byte becomes one char so indexOf yields a byte offset. It then flips the
	 * low bit of the byte nine positions into the value. It works on a clone, so the caller's
	 * array stays intact.
	 */
	static byte[] tamper(byte[] sig) throws Exception {
		byte[] value = ((SignerInformation) new CMSSignedData(sig).getSignerInfos().getSigners().iterator().next()).getSignature();
		byte[] t = sig.clone();
		t[new String(t, "ISO-8859-1").indexOf(new String(value, "ISO-8859-1")) + 9] ^= 1;
		return t;
	}

	/** attached si data es null; si no, dettached con data como adjunto */
	boolean verify(byte[] sig, String data) {
		api.clearInputs();
		if (data == null) {
			api.addInput("inline-binary", b64(sig), "none", null, null);
		} else {
			// The detached data is given as an inline-text attachment with output none.
			api.addInputWithAttachment("inline-binary", b64(sig), "inline-text", data, "none", "", null);
		}
		boolean ok = api.verify(data == null ? "cms-verify-attached" : "cms-verify-dettached");
		// Each call must either succeed with no last error or fail with exactly
		// ERR_CANNOTVERIFYDOCUMENT, so any other failure fails the test instead of counting as a
		// rejected signature.
		assertEquals(ok ? null : "ERR_CANNOTVERIFYDOCUMENT", api.getLastError());
		return ok;
	}

	@Test
	void fileOutputAndInformationCalls() throws Exception {
		// The ciphered and deciphered files sit next to the input, named by appending .cif and
		// .des to its path.
		File in = File.createTempFile("hiapi", ".txt"), out = new File(in + ".cif"), back = new File(in + ".des");
		in.deleteOnExit();
		out.deleteOnExit();
		back.deleteOnExit();
		Files.write(in.toPath(), "datos".getBytes());
		api.addInput("file", in.getPath(), "file", out.getPath(), null);
		assertTrue(api.cipher("clave"));
		assertEquals(1, api.getOutputCount());
		// The output's reference file is the input path, not the path of the file written.
		assertEquals(in.getPath(), api.getOutputReferenceFile(0));
		// sal 16, comprobacion 8, IV 8 y un bloque de 8
		assertEquals("40", api.getFileInfo(out.getPath(), "size"));
		// getFileInfo gives "-1" as the size of a file that does not exist yet.
		assertEquals("-1", api.getFileInfo(back.getPath(), "size"));

		api.clearInputs();
		api.addInput("file", out.getPath(), "file", back.getPath(), null);
		assertTrue(api.decipher("clave"));
		assertEquals("datos", new String(Files.readAllBytes(back.toPath())));

		// la salida de un elemento con adjunto solo puede ser none
		Dialogs.answer("GUI_OKBUTTON");
		// The rejected call also opens an error dialog, which the queued OK answer closes.
		assertFalse(api.addInputWithAttachment("inline-text", "a", "inline-text", "b", "inline", "", null));
		assertEquals("ERR_INVALIDPARAMETERS_PARAMETERS", api.getLastError());
		assertTrue(api.addInputWithAttachment("inline-text", "a", "inline-text", "b", "none", "", null));
		// The count is two: the deciphering input still loaded plus the accepted attachment input,
		// since the rejected call added nothing.
		assertEquals(2, api.getOutputCount());

		// getTies returns a Base64 X.509 public key, which is parsed here to check that it is RSA.
		String ties = api.getTies();
		assertNull(api.getLastError());
		assertEquals("RSA", KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ties))).getAlgorithm());
		// The SHA-256 name is mapped to its XML Encryption algorithm URI, while the URI and digest
		// value are copied as given.
		assertEquals("<ds:Reference xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" URI=\"urn:doc\">"
				+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
				+ "<ds:DigestValue>abc=</ds:DigestValue></ds:Reference>",
				api.createXAdESManifest("urn:doc", "SHA-256", "abc="));
	}
}
