/*
 * Drives the program's main in a child process through sign transactions and checks which
 * certificate signed, which dialogs appeared and which error code the transaction ended with.
 * setUp makes two self-signed certificates (Ane with POLICY, serial 1001, and Bea, serial 666) and
 * stores them as PKCS#12 files. It starts a server that reports 666 revoked, and imports both keys
 * into a SoftHSM2 token labelled Idazki with PIN 1234. Each test calls sign, which keeps the
 * child's output in last, so assertSignedBy, assertError and dialogs always read the latest run.
 */
package belvadex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.desktop.protocol.DesktopApplication;
import com.fasterxml.jackson.databind.JsonNode;

import belvadex.lib.i18n;
import support.Certs;
import support.Child;
import support.Server;

/**
 * The choice of the signing certificate (JOBS.md 8), as the program's main runs a sign transaction
 * without useKeyStorePKCS12 (HiAPI.setCryptoStoreAuto): a SoftHSM2 token holding Ane (policy
 * POLICY) and Bea (serial 666, revoked at the stand-in's OCSP), else the Firefox store, else a
 * PKCS#12 file; and the transaction's own PKCS#12.
 */
class CertificateChoiceTest {

	/**
	 * OK is the button key used in the answers sent to the child's dialogs.
	 */
	static final String POLICY = "1.3.6.1.4.1.99.1", OK = "GUI_OKBUTTON";

	/**
	 * Static, so setUp and every test share one folder for the keystores, token folders and homes.
	 */
	@TempDir
	static Path dir;
	static Server server;
	static X509Certificate ane, bea;
	static Path p12, p12one, home;
	/**
	 * Each map holds only SOFTHSM2_CONF: softhsm names the folder with the initialised token,
	 * noToken an empty one.
	 */
	static Map<String, String> softhsm, noToken;
	/**
	 * Set by every sign call and read by the assertion helpers, so an assertion must follow the
	 * run it checks.
	 */
	static Child last;

	@BeforeAll
	static void setUp() throws Exception {
		KeyStore ks = Certs.p12();
		ane = add(ks, "Ane", 1001, POLICY);
		// one.p12 is stored before Bea is added, so it holds only Ane while two.p12 holds both.
		Certs.store(ks, "pw", p12one = dir.resolve("one.p12"));
		bea = add(ks, "Bea", 666, null);
		Certs.store(ks, "pw", p12 = dir.resolve("two.p12"));
		server = new Server("--revoked", "666", "--issuers", p12.toString(), "--issuers-password", "pw");
		softhsm = tokenDir("tokens");
		noToken = tokenDir("none");
		// SunPKCS11 configuration for the keytool import below.
		Files.writeString(dir.resolve("p11.cfg"), "name=T\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n");
		// The token must exist before keytool can import into it; afterwards both keys sit in it
		// under PIN 1234, and the noToken folder stays empty.
		exec(softhsm, "softhsm2-util", "--init-token", "--free", "--label", "Idazki", "--pin", "1234", "--so-pin", "5678");
		exec(softhsm, System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-noprompt", "-srckeystore",
				p12.toString(), "-srcstoretype", "PKCS12", "-srcstorepass", "pw", "-destkeystore", "NONE",
				"-deststoretype", "PKCS11", "-deststorepass", "1234", "-addprovider", "SunPKCS11", "-providerArg",
				dir.resolve("p11.cfg").toString());
		// This home has no Firefox profile, so runs with noToken fall through to the PKCS#12
		// offer.
		home = Files.createDirectories(dir.resolve("home"));
	}

	@AfterAll
	static void tearDown() {
		server.close();
	}

	/** A self-signed signing certificate and its key, into ks. */
	static X509Certificate add(KeyStore ks, String cn, long serial, String policy) throws Exception {
		KeyPair kp = Certs.keyPair();
		// Subject and issuer share one name and one key pair, which makes the certificate
		// self-signed.
		X509Certificate cert = Certs.cert("CN=" + cn, kp, "CN=" + cn, kp, BigInteger.valueOf(serial), -1, 10, Certs.SIGNING,
				null, Certs.policy(policy));
		// The key password pw matches the store password that keytool and pk12util are given.
		ks.setKeyEntry(cn.toLowerCase(), kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
		return cert;
	}

	/** The environment that makes SoftHSM2 keep its tokens in the folder name. */
	static Map<String, String> tokenDir(String name) throws Exception {
		Path conf = dir.resolve(name + ".conf");
		// The token folder is created first because the configuration names its absolute path.
		Files.writeString(conf, "directories.tokendir = " + Files.createDirectories(dir.resolve(name)) + "\n");
		return Map.of("SOFTHSM2_CONF", conf.toString());
	}

	static void exec(Map<String, String> env, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process p = pb.start();
		// Output is read to its end before waitFor so that a full pipe cannot stall the process;
		// with stderr merged, a failure message shows both streams.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	/**
	 * Runs a sign transaction (configuration entries: key, value...) through the program's main with
	 * user.home home, env and SoftHSM2's module named in crypto-pkcs11libs: the transaction after it.
	 */
	static JsonNode sign(Path home, Map<String, String> env, List<String> config, String... answers) throws Exception {
		Map<String, String> conf = new HashMap<String, String>(Map.of("actionMethod", "sign", "dlgsign-show", "0",
				"va-universal-ocsp-url", server.base + "/ocsp", "crypto-pkcs11libs", "/usr/lib/softhsm/libsofthsm2.so"));
		// config alternates key and value, so it must have even length; its entries replace the
		// defaults above, as with crypto-pkcs11libs set to /none.so.
		for (int i = 0; i < config.size(); i += 2) {
			conf.put(config.get(i), config.get(i + 1));
		}
		StringBuilder json = new StringBuilder("{\"configuration\":{");
		// Keys and values go in unescaped, so they must not contain quotes or backslashes.
		conf.forEach((k, v) -> json.append('"').append(k).append("\":\"").append(v).append("\","));
		// Drops the trailing comma; conf is never empty, since it starts with four defaults.
		json.setLength(json.length() - 1);
		json.append("},\"actionConfiguration\":{\"signType\":\"cades-sign-attached\"},\"inputs\":{\"0\":"
				+ "{\"inType\":\"inline-text\",\"inContent\":\"hola\",\"outType\":\"inline\",\"inputConfig\":{}}}}");
		String t = server.create(json.toString());
		// user.home is passed as a JVM option so that each run looks for Firefox profiles and the
		// PIN cache under the home it is given.
		last = Child.run(DesktopApplication.class.getName(), List.of(answers), List.of("-Duser.home=" + home), env,
				server.address(t));
		return server.get(t);
	}

	/** The certificate whose key signed the transaction's CAdES, verified. */
	static void assertSignedBy(X509Certificate cert, JsonNode tx) throws Exception {
		// The child's output is the failure message, so a failed run shows its trace.
		assertEquals("[]", tx.get("errors").toString(), last.out);
		CMSSignedData cms = new CMSSignedData(
				Base64.getDecoder().decode(tx.get("signatureList").get("0").get("signature").asText()));
		SignerInformation si = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		// The signer is matched by serial (Ane 1001, Bea 656 is not it, Bea 666), then the
		// signature is checked against that certificate's public key.
		assertEquals(cert.getSerialNumber(), si.getSID().getSerialNumber());
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
	}

	static void assertError(String code, JsonNode tx) {
		assertEquals("[\"" + code + "\"]", tx.get("errors").toString(), last.out);
	}

	/** The dialogs the last run showed. */
	static List<String> dialogs() {
		// The text before the first DIALOG marker is skipped, so each element is one dialog's text
		// and size() counts the dialogs.
		return Arrays.stream(last.out.split("\nDIALOG:")).skip(1).collect(Collectors.toList());
	}

	/** Runs body with the system izenpesigner-desktop.properties holding props, then puts back what was there. */
	static void withSystemProperties(String props, Executable body) throws Throwable {
		Path file = Path.of("/usr/local/idazki-desktop/izenpesigner-desktop.properties");
		// Taken before createDirectories, so that only a folder made here is removed afterwards.
		boolean newDir = !Files.isDirectory(file.getParent());
		byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
		Files.createDirectories(file.getParent());
		Files.writeString(file, props);
		try {
			body.execute();
		} finally {
			// Puts back the earlier content or deletes the file; deleting the folder succeeds only
			// when it is empty.
			if (before != null) {
				Files.write(file, before);
			} else {
				Files.delete(file);
				if (newDir) {
					file.getParent().toFile().delete();
				}
			}
		}
	}

	@Test
	void tokenKeySignsAfterPinAndChoice() throws Exception {
		JsonNode tx = sign(home, softhsm, List.of(), "1234>" + OK, "GUI_DETAILSBUTTON", OK, OK);
		assertSignedBy(ane, tx);
		List<String> d = dialogs();
		assertTrue(d.get(0).contains(i18n.get("GUI_ENTERPIN").translate()), d.get(0));
		assertTrue(d.get(1).contains(i18n.get("GUI_SELECTSIGNINGCERTIFICATE").translate()), d.get(1));
		assertTrue(d.get(2).contains("CN=Ane") && d.get(2).contains(POLICY), d.get(2));
		// Four answers meet four dialogs: the PIN, the choice, the details of Ane with its policy,
		// and one more.
		assertEquals(4, d.size(), last.out);
		// closing the choice by its close box cancels
		assertError("ERR_CANCELEDBYUSER", sign(home, softhsm, List.of(), "1234>" + OK, "close", OK));
	}

	@Test
	void wrongOrCancelledPin() throws Exception {
		// Each failing run takes one more OK answer after the answer that causes the failure.
		assertError("ERR_INCORRECTPPASSWORD", sign(home, softhsm, List.of(), "9999>" + OK, OK));
		assertError("ERR_CANCELEDBYUSER", sign(home, softhsm, List.of(), "GUI_CANCELBUTTON", OK));
		assertError("ERR_CANCELEDBYUSER", sign(home, softhsm, List.of(), "close", OK));
	}

	@Test
	void filterTakesTheOneThatFitsOrNone() throws Exception {
		assertSignedBy(ane, sign(home, softhsm, List.of("dlgcertsel-certfilter", "policy=" + POLICY), "1234>" + OK));
		// Only Ane fits the filter, so no choice is shown and the PIN dialog is the only one.
		assertEquals(1, dialogs().size(), last.out);
		// No certificate carries policy 1.2.3.
		assertError("ERR_NOCERTIFICATESFORSIGN", sign(home, softhsm, List.of("dlgcertsel-certfilter", "policy=1.2.3"), "1234>" + OK, OK));
	}

	@Test
	void ocspRevokedOrNotVerifiable() throws Exception {
		// Bea's SHA-1 thumbprint in lower-case hex, which the sha1thumb filter selects; the server
		// reports its serial, 666, as revoked.
		String thumb = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bea.getEncoded()));
		assertError("ERR_SELECTEDCERTIFICATEISREVOKED",
				sign(home, softhsm, List.of("dlgcertsel-certfilter", "sha1thumb=" + thumb), "1234>" + OK, OK));
		// An OCSP URL under /none gives no verdict, so the program asks whether to go on: GUI_YES
		// signs, GUI_NO cancels.
		List<String> unverifiable = List.of("dlgcertsel-certfilter", "policy=" + POLICY, "va-universal-ocsp-url",
				server.base + "/none");
		assertSignedBy(ane, sign(home, softhsm, unverifiable, "1234>" + OK, "GUI_YES"));
		assertTrue(dialogs().get(1).contains(i18n.get("GUI_CERTIFICATECANNOTBEVERIFIED").translate()), last.out);
		assertError("ERR_CANCELEDBYUSER", sign(home, softhsm, unverifiable, "1234>" + OK, "GUI_NO", OK));
	}

	@Test
	void showCNPinDialogFindsTheTokenByItsLabel() throws Throwable {
		// outside Windows no certificate is chosen before the PIN: the certificate's PIN dialog names none
		withSystemProperties("showCNPinDialog=true\n", () -> {
			assertSignedBy(ane, sign(home, softhsm, List.of("dlgcertsel-certfilter", "policy=" + POLICY), "1234>" + OK));
			assertTrue(dialogs().get(0).contains(i18n.get("GUI_ENTERPIN_PKCS11").translate()), last.out);
			// no module found: on to the other stores
			assertError("ERR_CANCELEDBYUSER", sign(home, noToken, List.of("crypto-pkcs11libs", "/none.so"), "1", OK));
			assertTrue(dialogs().get(0).contains(i18n.get("GUI_NOTOKENSFOUNDWANNASELECTP12").translate()), last.out);
		});
	}

	@Test
	void transactionPkcs12WithWrongPassword() throws Exception {
		// With useKeyStorePKCS12 the transaction's own file is opened even though the SoftHSM2
		// token is there, and the wrong password fails to open it.
		assertError("ERR_CANNOTOPENFILE_FILENAME", sign(home, softhsm, List.of("useKeyStorePKCS12", "true",
				"pkcs12file", p12one.toString(), "pkcs12passwd", "bad"), OK));
	}

	@Test
	void pinCacheKeepsThePinForTheSession() throws Throwable {
		// A home of its own, so the PIN cache file starts out absent and no other test's run sees
		// it.
		Path h = Files.createDirectories(dir.resolve("cache"));
		Path cache = h.resolve(".idazki-desktop-c.txt");
		List<String> one = List.of("dlgcertsel-certfilter", "policy=" + POLICY);
		withSystemProperties("enablePinCache=true\nmaxPinSession=600000\n", () -> {
			assertSignedBy(ane, sign(h, softhsm, one, "1234>" + OK));
			assertEquals(1, dialogs().size(), last.out);
			// The cache must not hold the PIN as plain text.
			assertFalse(Files.readString(cache).contains("1234"));
			// No answers: the PIN comes from the cache and no dialog appears.
			assertSignedBy(ane, sign(h, softhsm, one));
			assertEquals(0, dialogs().size(), last.out);
			// A cache 700000 ms old exceeds maxPinSession, 600000, so the session has expired and
			// the PIN is asked for again.
			cache.toFile().setLastModified(System.currentTimeMillis() - 700000);
			assertSignedBy(ane, sign(h, softhsm, one, "1234>" + OK));
			assertEquals(1, dialogs().size(), last.out);
		});
	}

	@Test
	void firefoxStoreWithoutToken() throws Exception {
		Path h = dir.resolve("fx"), profile = Files.createDirectories(h.resolve(".mozilla/firefox/p.default"));
		// IsRelative=1 resolves Path against the firefox folder, and Default=1 marks this as the
		// profile to use.
		Files.writeString(profile.getParent().resolve("profiles.ini"),
				"[Profile0]\nName=default\nIsRelative=1\nPath=p.default\nDefault=1\n");
		// The sql: prefix makes a cert9.db, and --empty-password leaves it without a master
		// password, so no PIN dialog appears; pk12util then loads Ane and Bea.
		exec(Map.of(), "certutil", "-N", "-d", "sql:" + profile, "--empty-password");
		exec(Map.of(), "pk12util", "-i", p12.toString(), "-d", "sql:" + profile, "-W", "pw");
		// With no token, the Firefox store is the one used, and its only dialog is the certificate
		// choice.
		assertSignedBy(ane, sign(h, noToken, List.of(), OK));
		assertEquals(1, dialogs().size(), last.out);
		assertTrue(dialogs().get(0).contains(i18n.get("GUI_SELECTSIGNINGCERTIFICATE").translate()), last.out);
	}

	@Test
	void neitherAsksForAPkcs12File() throws Exception {
		// Answer 0 accepts the PKCS#12 offer, followed by the file one.p12 and its password; that
		// file holds only Ane.
		JsonNode tx = sign(home, noToken, List.of(), "0", "file:" + p12one, "pw>" + OK);
		assertSignedBy(ane, tx);
		assertTrue(dialogs().get(0).contains(i18n.get("GUI_NOTOKENSFOUNDWANNASELECTP12").translate()), last.out);
	}
}
