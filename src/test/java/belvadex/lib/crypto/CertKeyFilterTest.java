/*
 * Checks which PKCS#12 entries CertKeyStore.filterCertificates returns, and that a chosen entry
 * signs through CAdES. A one-time setup issues seven end-entity certificates from one test CA.
 * They all share key pair kp and differ in key usage, validity window and certificate policy, and
 * each is stored with the CA as its chain. Tests compare the set of subject CNs returned for a
 * filter string. As the cases show, ';' joins criteria that must all hold, and ',' separates
 * alternative values inside one criterion.
 */
package belvadex.lib.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Certs;

/** Seleccion de certificados de un PKCS#12 (CertKeyStore.filterCertificates) y firma CAdES. */
class CertKeyFilterTest {

	/**
	 * Two OIDs under one private arc serve as certificate policies so that the policy filter can
	 * tell certificates apart.
	 */
	static final String P1 = "1.3.6.1.4.1.99999.1", P2 = "1.3.6.1.4.1.99999.2";
	/**
	 * Certificates keyed by CN, filled by put; the same map supplies thumbprints and the
	 * certificate expected to verify a signature.
	 */
	static final Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
	static CertKeyStore store;
	static KeyPair caKp, kp;

	@BeforeAll
	static void loadPkcs12() throws Exception {
		caKp = Certs.keyPair();
		kp = Certs.keyPair();
		X509Certificate ca = Certs.ca("Test CA", caKp);
		// One certificate per rule: digitalSignature, nonRepudiation, only keyEncipherment, no key
		// usage, already expired, not yet valid, and dniauth with policy 2.16.724.1.2.2.2.4.
		int ds = KeyUsage.digitalSignature, nr = KeyUsage.nonRepudiation;
		put("ds", -1, 30, ds, P1);
		put("nr", -1, 30, nr, P2);
		put("kenc", -1, 30, KeyUsage.keyEncipherment, P1);
		put("noku", -1, 30, null, P1);
		put("expired", -30, -1, ds, P1);
		put("future", 1, 30, ds, P1);
		put("dniauth", -1, 30, ds, "2.16.724.1.2.2.2.4");

		KeyStore p12 = Certs.p12();
		for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
			// Every key entry uses the same private key and password 1234, with a chain of leaf
			// first, then CA.
			p12.setKeyEntry(e.getKey(), kp.getPrivate(), "1234".toCharArray(), new Certificate[] {e.getValue(), ca});
		}
		// The CA goes in as a certificate-only entry with no private key, which is why no filter
		// ever returns it.
		p12.setCertificateEntry("ca", ca);

		store = new CertKeyStore();
		store.m_trustedCerts.add(ca);
		store.useKeyStorePKCS12(Certs.store(p12, "1234", null), "1234");
	}

	/** The certificate CN=cn of the test CA, kp's key, into certs. */
	static void put(String cn, int fromDays, int toDays, Integer keyUsage, String policy) throws Exception {
		certs.put(cn, Certs.cert("CN=Test CA", caKp, "CN=" + cn, kp, null, fromDays, toDays, keyUsage, null,
				Certs.policy(policy)));
	}

	/**
	 * Subject CNs go into a sorted set so the comparison ignores order and duplicates; every call
	 * here passes true as the third argument.
	 */
	static Set<String> found(String filter, boolean onlyForSigning) throws Exception {
		Set<String> cns = new TreeSet<String>();
		for (CertKey ck : store.filterCertificates(filter, onlyForSigning, true)) {
			cns.add(ck.getSubjectCN());
		}
		return cns;
	}

	/**
	 * Builds the lowercase hex SHA-1 of the DER certificate, the form the sha1thumb filter takes;
	 * a digest byte 0x0a, for example, becomes "0a".
	 */
	static String thumb(String cn) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certs.get(cn).getEncoded())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	void signingNeedsDigitalSignatureOrNonRepudiationAndValidity() throws Exception {
		// With the signing filter and no filter string, only certificates inside their validity
		// window that have digitalSignature or nonRepudiation remain.
		assertEquals(Set.of("ds", "nr"), found(null, true));
		// sin el filtro de firma quedan todos menos la AC (sin clave) y la autenticacion del DNIe
		assertEquals(Set.of("ds", "nr", "kenc", "noku", "expired", "future"), found("", false));
	}

	@Test
	void policyAndSha1ThumbFilters() throws Exception {
		assertEquals(Set.of("nr"), found("policy=1.2.3.4," + P2, true));
		assertEquals(Set.of("ds"), found("sha1thumb=" + thumb("ds"), true));
		assertEquals(Set.of("ds", "nr"), found("sha1thumb=" + thumb("nr") + "," + thumb("ds"), true));
		// Both criteria must hold; nr carries P2, not P1, so nothing matches.
		assertEquals(Set.of(), found("policy=" + P1 + ";sha1thumb=" + thumb("nr"), true));
	}

	@Test
	void pkcs12CertificateSignsThroughCAdES() throws Exception {
		CertKey ck = store.filterCertificates("sha1thumb=" + thumb("ds"), true, true).get(0);
		CAdES cades = new CAdES();
		cades.setAdESLevel(1);
		cades.setSigningCert(ck);
		// The key loaded from the PKCS#12 store is reported under provider BC.
		assertEquals("BC", cades.getSigningCertProvider(ck.alias));

		byte[] data = "documento".getBytes("UTF-8");
		CMSSignedData signed = new CMSSignedData(cades.signAttached(data));
		assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
		SignerInformation si = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		// The signature is checked with the public key of the ds certificate.
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certs.get("ds"))));
		// la firma lleva el certificado y su cadena (la AC de confianza)
		assertEquals(2, signed.getCertificates().getMatches(null).size());
	}
}
