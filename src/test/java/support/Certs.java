package support;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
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
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test keys and certificates made with BouncyCastle (which it registers), and PKCS#12 stores of them. */
public final class Certs {

	/**
	 * Milliseconds in a day.
	 */
	public static final long DAY = 86400000L;
	public static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

	static {
		// Registered once when the class loads; the "BC" provider name used by verifiers depends
		// on it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** An RSA 2048 key pair. */
	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * A certificate of subject (a DN) and kp's public key, issued by issuer (a DN) with issuerKp's
	 * private key (SHA256withRSA), valid from fromDays to toDays days from now.
	 *
	 * @param serial null: one made of the time and the subject
	 * @param keyUsage its bits (critical), null for no keyUsage
	 * @param ca a critical basicConstraints CA true or false, null for none
	 * @param extra more extensions, as policy(...) and eku(...) make them; null ones are left out
	 */
	public static X509Certificate cert(String issuer, KeyPair issuerKp, String subject, KeyPair kp, BigInteger serial,
			int fromDays, int toDays, Integer keyUsage, Boolean ca, Extension... extra) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				serial != null ? serial : BigInteger.valueOf(now ^ subject.hashCode()).abs(), new Date(now + fromDays * DAY),
				new Date(now + toDays * DAY), new X500Name(subject), kp.getPublic());
		if (ca != null) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		}
		if (keyUsage != null) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		// Null extras are skipped, so policy(null) can be passed as is.
		for (Extension e : extra) {
			if (e != null) {
				b.addExtension(e.getExtnId(), e.isCritical(), e.getParsedValue());
			}
		}
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKp.getPrivate())));
	}

	/** A self-signed CA (keyCertSign, cRLSign) named CN=cn, valid from yesterday for 30 days. */
	public static X509Certificate ca(String cn, KeyPair kp) throws Exception {
		// Same name and key as issuer and subject, with basicConstraints CA true.
		return cert("CN=" + cn, kp, "CN=" + cn, kp, null, -1, 30, KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
	}

	/** A certificatePolicies extension holding the policy oid; null if oid is. */
	public static Extension policy(String oid) throws Exception {
		return oid == null ? null : new Extension(Extension.certificatePolicies, false,
				new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(oid))).getEncoded());
	}

	/** An extendedKeyUsage extension of purpose. */
	public static Extension eku(KeyPurposeId purpose) throws Exception {
		return new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose).getEncoded());
	}

	/** An empty PKCS#12 store. */
	public static KeyStore p12() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls initialises an empty store; a KeyStore cannot be used before load.
		ks.load(null, null);
		return ks;
	}

	/** A PKCS#12 store holding key and its chain as alias, under password pw. */
	public static KeyStore p12(String alias, PrivateKey key, String pw, Certificate... chain) throws Exception {
		KeyStore ks = p12();
		ks.setKeyEntry(alias, key, pw.toCharArray(), chain);
		return ks;
	}

	/** The store's bytes under password pw, written to file too unless it is null. */
	public static byte[] store(KeyStore ks, String pw, Path file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// pw protects the stored bytes; file and returned bytes are the same.
		ks.store(bos, pw.toCharArray());
		if (file != null) {
			Files.write(file, bos.toByteArray());
		}
		return bos.toByteArray();
	}
}
