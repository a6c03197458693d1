package belvadex.lib.crypto;

import static belvadex.lib.crypto.CertKeyTestCerts.cert;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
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

/** Seleccion de certificados de un PKCS#12 (CertKeyStore.filterCertificates) y firma CAdES. */
class CertKeyFilterTest {

	static final String P1 = "1.3.6.1.4.1.99999.1", P2 = "1.3.6.1.4.1.99999.2";
	static final Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
	static CertKeyStore store;

	@BeforeAll
	static void loadPkcs12() throws Exception {
		KeyPair caKp = CertKeyTestCerts.keyPair(), kp = CertKeyTestCerts.keyPair();
		X509Certificate ca = CertKeyTestCerts.ca("Test CA", caKp);
		int ds = KeyUsage.digitalSignature, nr = KeyUsage.nonRepudiation;
		certs.put("ds", cert("ds", "Test CA", caKp.getPrivate(), kp, -1, 30, false, ds, P1));
		certs.put("nr", cert("nr", "Test CA", caKp.getPrivate(), kp, -1, 30, false, nr, P2));
		certs.put("kenc", cert("kenc", "Test CA", caKp.getPrivate(), kp, -1, 30, false, KeyUsage.keyEncipherment, P1));
		certs.put("noku", cert("noku", "Test CA", caKp.getPrivate(), kp, -1, 30, false, null, P1));
		certs.put("expired", cert("expired", "Test CA", caKp.getPrivate(), kp, -30, -1, false, ds, P1));
		certs.put("future", cert("future", "Test CA", caKp.getPrivate(), kp, 1, 30, false, ds, P1));
		certs.put("dniauth", cert("dniauth", "Test CA", caKp.getPrivate(), kp, -1, 30, false, ds, "2.16.724.1.2.2.2.4"));

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
			p12.setKeyEntry(e.getKey(), kp.getPrivate(), "1234".toCharArray(), new Certificate[] {e.getValue(), ca});
		}
		p12.setCertificateEntry("ca", ca);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "1234".toCharArray());

		store = new CertKeyStore();
		store.m_trustedCerts.add(ca);
		store.useKeyStorePKCS12(bytes.toByteArray(), "1234");
	}

	static Set<String> found(String filter, boolean onlyForSigning) throws Exception {
		Set<String> cns = new TreeSet<String>();
		for (CertKey ck : store.filterCertificates(filter, onlyForSigning, true)) {
			cns.add(ck.getSubjectCN());
		}
		return cns;
	}

	static String thumb(String cn) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certs.get(cn).getEncoded())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	void signingNeedsDigitalSignatureOrNonRepudiationAndValidity() throws Exception {
		assertEquals(Set.of("ds", "nr"), found(null, true));
		// sin el filtro de firma quedan todos menos la AC (sin clave) y la autenticacion del DNIe
		assertEquals(Set.of("ds", "nr", "kenc", "noku", "expired", "future"), found("", false));
	}

	@Test
	void policyAndSha1ThumbFilters() throws Exception {
		assertEquals(Set.of("nr"), found("policy=1.2.3.4," + P2, true));
		assertEquals(Set.of("ds"), found("sha1thumb=" + thumb("ds"), true));
		assertEquals(Set.of("ds", "nr"), found("sha1thumb=" + thumb("nr") + "," + thumb("ds"), true));
		assertEquals(Set.of(), found("policy=" + P1 + ";sha1thumb=" + thumb("nr"), true));
	}

	@Test
	void pkcs12CertificateSignsThroughCAdES() throws Exception {
		CertKey ck = store.filterCertificates("sha1thumb=" + thumb("ds"), true, true).get(0);
		CAdES cades = new CAdES();
		cades.setAdESLevel(1);
		cades.setSigningCert(ck);
		assertEquals("BC", cades.getSigningCertProvider(ck.alias));

		byte[] data = "documento".getBytes("UTF-8");
		CMSSignedData signed = new CMSSignedData(cades.signAttached(data));
		assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
		SignerInformation si = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certs.get("ds"))));
		// la firma lleva el certificado y su cadena (la AC de confianza)
		assertEquals(2, signed.getCertificates().getMatches(null).size());
	}
}
