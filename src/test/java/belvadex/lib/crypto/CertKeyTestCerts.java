package belvadex.lib.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificados de prueba generados con BouncyCastle. */
final class CertKeyTestCerts {

	static final long DAY = 86400000L;

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** Autoridad de certificacion autofirmada. */
	static X509Certificate ca(String cn, KeyPair kp) throws Exception {
		return cert(cn, cn, kp.getPrivate(), kp, -1, 10, true, null, null);
	}

	/**
	 * @param keyUsage bits de KeyUsage, null sin la extension
	 * @param policy OID de politica, null sin la extension
	 */
	static X509Certificate cert(String cn, String issuerCn, PrivateKey issuerKey, KeyPair kp, int fromDays, int toDays,
			boolean ca, Integer keyUsage, String policy) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuerCn),
				BigInteger.valueOf(now ^ cn.hashCode()).abs(), new Date(now + fromDays * DAY),
				new Date(now + toDays * DAY), new X500Name("CN=" + cn), kp.getPublic());
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		if (keyUsage != null) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		if (policy != null) {
			b.addExtension(Extension.certificatePolicies, false,
					new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		}
		if ("ocsp".equals(cn)) {
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
		}
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuerKey)));
	}
}
