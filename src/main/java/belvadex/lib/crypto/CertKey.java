package belvadex.lib.crypto;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Un certificado, el alias con el que esta en su almacen y el almacen (CertKeyStore) del que se
 * obtiene su clave privada y su cadena de certificacion.
 */
public class CertKey {

	// estados de revocacion
	private static final int REVOCATION_GOOD = 0;
	/**
	 * These values are part of the getRevocationStatus contract (0 valid, 1 revoked, 2 not
	 * verifiable). Callers compare against the numbers.
	 */
	private static final int REVOCATION_REVOKED = 1;
	private static final int REVOCATION_NOTVERIFIABLE = 2;

	// id-kp-OCSPSigning
	private static final String EKU_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

	public X509Certificate cert;

	public String alias;

	public CertKeyStore certKeyStore;

	public CertKey(X509Certificate cert, String alias, CertKeyStore certKeyStore) {
		this.cert = cert;
		this.alias = alias;
		this.certKeyStore = certKeyStore;
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	/**
	 * Clave privada del alias, del almacen que lo contiene y con el PIN del almacen.
	 */
	public PrivateKey getPrivateKey() throws Exception {
		KeyStore ks = null;
		// The key store is looked up by alias. A missing store, inner store or alias all lead to
		// the same error below.
		if (certKeyStore != null && certKeyStore.m_keyStore != null && alias != null) {
			ks = certKeyStore.m_keyStore.getKeyStore(alias);
		}
		// An alias holding only a certificate entry has no key, so it is treated the same as
		// having no certificate for signing.
		if (ks == null || !ks.isKeyEntry(alias)) {
			throw new i18nE(i18n.get("ERR_NOCERTIFICATESFORSIGN"), new Exception(
					"No hay clave privada para el alias " + alias));
		}
		Key key;
		try {
			// UnrecoverableKeyException here means the store PIN does not open this key, so it is
			// reported as a wrong password.
			key = ks.getKey(alias, certKeyStore.getPin());
		} catch (UnrecoverableKeyException ex) {
			throw new i18nE(i18n.get("ERR_INCORRECTPPASSWORD"), ex);
		}
		// This check also rejects null and non-private keys such as secret keys.
		if (!(key instanceof PrivateKey)) {
			throw new i18nE(i18n.get("ERR_NOCERTIFICATESFORSIGN"), new Exception(
					"El alias " + alias + " no tiene clave privada"));
		}
		return (PrivateKey) key;
	}

	/**
	 * Cadena de certificacion sin el propio certificado (del emisor a la raiz), vacia si no hay
	 * almacen o no se llega a una AC de confianza.
	 */
	public Certificate[] getCertificationChain() throws Exception {
		if (certKeyStore == null) {
			return new Certificate[0];
		}
		return certKeyStore.getCertificationChain(this);
	}

	/**
	 * CN del titular; el nombre completo si no tiene CN.
	 */
	public String getSubjectCN() {
		// The DER encoding is parsed so the CN keeps its exact value. The string form is only the
		// fallback and the trace text.
		return getCN(cert.getSubjectX500Principal().getEncoded(), cert.getSubjectX500Principal().toString());
	}

	/**
	 * CN del emisor; el nombre completo si no tiene CN.
	 */
	public String getIssuerCN() {
		return getCN(cert.getIssuerX500Principal().getEncoded(), cert.getIssuerX500Principal().toString());
	}

	/**
	 * Numero de serie en hexadecimal (mayusculas).
	 */
	public String getSerialNumber() {
		// BigInteger.toString(16) drops leading zeros, so 255 gives "FF" and 4096 gives "1000".
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	/**
	 * Huella SHA-1 del certificado codificado, en hexadecimal en minusculas (como en el filtro
	 * sha1thumb=).
	 */
	public String getSHA1Thumbnail() {
		try {
			// A SHA-1 digest is 20 bytes, so the result is always 40 lowercase hex characters.
			return toHex(HASH.hash(cert.getEncoded(), "SHA-1"));
		} catch (Exception ex) {
			throw new IllegalStateException("No se puede calcular la huella SHA-1", ex);
		}
	}

	/**
	 * OIDs de las politicas del certificado (extension certificatePolicies).
	 * 
	 * @param onlyFirst true: solo el primero (el que se compara con el filtro policy=); false:
	 *        todos separados por comas
	 * @return los OIDs, "" si no tiene politicas
	 */
	public String getCertificatePolicyOIDs(boolean onlyFirst) {
		StringBuilder sb = new StringBuilder();
		try {
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING. That is why
			// the octets are unwrapped before parsing the sequence.
			byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
			if (ext == null) {
				return "";
			}
			ASN1Sequence policies = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(ASN1OctetString
					.getInstance(ext).getOctets()));
			for (int i = 0; i < policies.size(); i++) {
				String oid = PolicyInformation.getInstance(policies.getObjectAt(i)).getPolicyIdentifier().getId();
				if (onlyFirst) {
					// "First" means first in the extension's encoded order.
					return oid;
				}
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(oid);
			}
		} catch (Exception ex) {
			// A parse failure is only traced. The OIDs collected so far are returned, or "" when
			// onlyFirst is set.
			Tracer.trace("No se pueden leer las politicas de " + getSubjectCN(), ex);
		}
		return sb.toString();
	}

	/**
	 * Descripcion del certificado.
	 * 
	 * @param html true para HTML (dialogos), false para texto
	 * @param details false: "CN [serie] (CN del emisor)"; true: titular, emisor, serie, validez,
	 *        huella y politicas
	 */
	public String describe(boolean html, boolean details) {
		if (!details) {
			String s = getSubjectCN() + " [" + getSerialNumber() + "] (" + getIssuerCN() + ")";
			return html ? escape(s) : s;
		}
		// The format uses the local time zone. It is created per call because SimpleDateFormat is
		// not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		section(sb, html, i18n.get("GUI_CERTIFICATEISSUEDTO").translate(), cert.getSubjectX500Principal()
				.toString());
		section(sb, html, i18n.get("GUI_CERTIFICATEISSUEDFROM").translate(), cert.getIssuerX500Principal()
				.toString());
		section(sb, html, i18n.get("GUI_CERTIFICATESERIALNUMBER").translate(), getSerialNumber());
		line(sb, html, sdf.format(cert.getNotBefore()) + " - " + sdf.format(cert.getNotAfter()));
		line(sb, html, "SHA-1: " + getSHA1Thumbnail());
		String policies = getCertificatePolicyOIDs(false);
		if (policies.length() > 0) {
			line(sb, html, "OID: " + policies);
		}
		return sb.toString();
	}

	/**
	 * Estado de revocacion segun el OCSP de Parameter va-universal-ocsp-url.
	 * 
	 * @return 0 valido, 1 revocado, 2 no se puede verificar (sin respuesta, sin emisor, respuesta no
	 *         verificable o estado desconocido)
	 */
	public int getRevocationStatus() {
		try {
			X509Certificate issuer = getIssuerCertificate();
			if (issuer == null) {
				Tracer.trace("OCSP: no se encuentra el emisor de " + describe(false, false));
				return REVOCATION_NOTVERIFIABLE;
			}
			// Any exception in the query, including a missing URL or an unauthorised responder,
			// ends in the catch and yields 2.
			int status = queryOCSP(cert, issuer, Parameter.getValue("va-universal-ocsp-url"), certKeyStore).status;
			Tracer.trace("OCSP: estado " + status + " de " + describe(false, false));
			return status;
		} catch (Exception ex) {
			Tracer.trace("OCSP: no se puede verificar " + describe(false, false), ex);
			return REVOCATION_NOTVERIFIABLE;
		}
	}

	/**
	 * Respuesta OCSP (verificada) para este certificado, de Parameter va-universal-ocsp-url. El
	 * emisor es el padre en la cadena de certificacion, o el propio certificado si es autofirmado.
	 */
	public OCSPResp getOCSPResp() throws Exception {
		X509Certificate issuer = getIssuerCertificate();
		if (issuer == null) {
			throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), new Exception(
					"OCSP: no se encuentra el emisor de " + describe(false, false)));
		}
		try {
			return queryOCSP(cert, issuer, Parameter.getValue("va-universal-ocsp-url"), certKeyStore).resp;
		} catch (i18nE ex) {
			throw ex;
		} catch (Exception ex) {
			throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), ex);
		}
	}

	/**
	 * OtherCertID de CAdES-C (complete-certificate-references): huella SHA-1 del certificado y
	 * emisor y numero de serie.
	 */
	public OtherCertID getOtherCertID() throws Exception {
		// The issuer name is built from its encoded bytes rather than its string form, so the DER
		// matches the certificate exactly.
		X500Name issuerName = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(issuerName)),
				new ASN1Integer(cert.getSerialNumber()));
		// OtherHash: con SHA-1 es directamente el OCTET STRING de la huella
		DEROctetString sha1Hash = new DEROctetString(HASH.hash(cert.getEncoded(), "SHA-1"));
		// The order is otherCertHash first, then issuerSerial, as the OtherCertID sequence
		// requires.
		return OtherCertID.getInstance(new DERSequence(new ASN1Encodable[] {sha1Hash, issuerSerial}));
	}

	/**
	 * Resultado de una consulta OCSP: la respuesta y el estado del certificado consultado.
	 */
	private static class OCSPResult {
		OCSPResp resp;
		int status;
	}

	/**
	 * Consulta OCSP de un certificado. La respuesta debe ser correcta, estar firmada por un
	 * respondedor autorizado y devolver el nonce enviado (si lo devuelve).
	 * 
	 * @param cert certificado consultado
	 * @param issuer su emisor
	 * @param url direccion del servicio OCSP
	 * @param cks almacen con las AC de confianza (puede ser null)
	 * @return la respuesta y el estado (0, 1 o 2)
	 * @throws Exception si no hay respuesta o no es valida
	 */
	private static OCSPResult queryOCSP(X509Certificate cert, X509Certificate issuer, String url, CertKeyStore cks)
			throws Exception {
		if (url == null || url.length() == 0) {
			throw new Exception("OCSP: no hay url (va-universal-ocsp-url)");
		}
		DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
		JcaX509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
		CertificateID id = new CertificateID(dcp.get(CertificateID.HASH_SHA1), issuerHolder, cert.getSerialNumber());

		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		// The nonce extension is non-critical, so a responder may ignore it.
		Extension nonceExt = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonce).getEncoded());
		OCSPReqBuilder builder = new OCSPReqBuilder();
		builder.addRequest(id);
		builder.setRequestExtensions(new Extensions(nonceExt));

		Tracer.tracetime("ocsp-query init", "ocsp-query");
		byte[] encoded = Utils.postHttp(url, "application/ocsp-request", "application/ocsp-response", builder
				.build().getEncoded());
		Tracer.tracetime("ocsp-query end", "ocsp-query");

		OCSPResult result = new OCSPResult();
		result.resp = new OCSPResp(encoded);
		if (result.resp.getStatus() != OCSPResp.SUCCESSFUL) {
			throw new Exception("OCSP: estado de la respuesta " + result.resp.getStatus());
		}
		BasicOCSPResp basic = (BasicOCSPResp) result.resp.getResponseObject();
		if (basic == null) {
			throw new Exception("OCSP: respuesta vacia");
		}
		Extension respNonce = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Both sides compare the DER-encoded OCTET STRING. A response with no nonce at all is
		// accepted.
		if (respNonce != null && !respNonce.getExtnValue().equals(nonceExt.getExtnValue())) {
			throw new Exception("OCSP: el nonce de la respuesta no es el de la peticion");
		}
		// The signer is checked before any status is read, so an unauthorised response throws
		// instead of giving a status.
		verifyResponder(basic, issuer, cks);

		// The result stays 2 when no entry matches, when the matching entry has expired, or when
		// its status is unknown.
		result.status = REVOCATION_NOTVERIFIABLE;
		Date now = new Date();
		for (SingleResp single : basic.getResponses()) {
			CertificateID respId = single.getCertID();
			// An entry must match both the serial number and the issuer hashes. Entries for other
			// certificates are skipped.
			if (!cert.getSerialNumber().equals(respId.getSerialNumber()) || !respId.matchesIssuer(issuerHolder, dcp)) {
				continue;
			}
			// A response without nextUpdate is taken as current.
			if (single.getNextUpdate() != null && single.getNextUpdate().before(now)) {
				Tracer.trace("OCSP: respuesta caducada (nextUpdate " + single.getNextUpdate() + ")");
				break;
			}
			CertificateStatus status = single.getCertStatus();
			// In Bouncy Castle, GOOD is null, so identity is the test. UnknownStatus falls through
			// and leaves 2.
			if (status == CertificateStatus.GOOD) {
				result.status = REVOCATION_GOOD;
			} else if (status instanceof RevokedStatus) {
				result.status = REVOCATION_REVOKED;
			}
			break;
		}
		return result;
	}

	/**
	 * Comprueba que la respuesta la firma un respondedor autorizado: el emisor, un certificado de
	 * confianza o un certificado vigente con id-kp-OCSPSigning que viene en la respuesta, emitido por
	 * el emisor o por una AC de confianza.
	 */
	private static void verifyResponder(BasicOCSPResp basic, X509Certificate issuer, CertKeyStore cks)
			throws Exception {
		List<X509Certificate> trusted = new ArrayList<X509Certificate>();
		// The issuer goes first, then the trusted certificates. The first one whose key verifies
		// the response wins.
		trusted.add(issuer);
		if (cks != null && cks.m_trustedCerts != null) {
			trusted.addAll(cks.m_trustedCerts);
		}
		for (X509Certificate candidate : trusted) {
			if (isSignedBy(basic, candidate)) {
				return;
			}
		}
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		X509CertificateHolder[] certs = basic.getCerts();
		for (int i = 0; certs != null && i < certs.length; i++) {
			X509Certificate responder = converter.getCertificate(certs[i]);
			List<String> eku = responder.getExtendedKeyUsage();
			// A delegated responder must carry id-kp-OCSPSigning and must itself have signed the
			// response.
			if (eku == null || !eku.contains(EKU_OCSP_SIGNING) || !isSignedBy(basic, responder)) {
				continue;
			}
			// This throws for an expired or not-yet-valid responder, which ends the whole
			// verification instead of trying the next certificate.
			responder.checkValidity();
			// A non-null parent from the store is taken to mean the responder was issued by a
			// trusted CA.
			if (!isIssuedBy(responder, issuer) && (cks == null || cks.getParentCertificate(responder) == null)) {
				Tracer.trace("OCSP: el respondedor " + responder.getSubjectX500Principal()
						+ " no esta emitido por el emisor ni por una AC de confianza");
				continue;
			}
			return;
		}
		throw new Exception("OCSP: la firma de la respuesta no es de un respondedor autorizado");
	}

	/**
	 * Any failure, such as an unsupported key type, counts as "not signed by", so the caller moves
	 * on to the next candidate.
	 */
	private static boolean isSignedBy(BasicOCSPResp basic, X509Certificate signer) {
		try {
			return basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer.getPublicKey()));
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// emisor: el padre en la cadena, o el propio certificado si es autofirmado; null si no se conoce
	private X509Certificate getIssuerCertificate() throws Exception {
		Certificate[] chain = getCertificationChain();
		if (chain.length > 0) {
			// The chain excludes the certificate itself, so index 0 is its direct issuer.
			return (X509Certificate) chain[0];
		}
		// Matching names alone are not enough. The certificate must also verify with its own key.
		if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) && isIssuedBy(cert, cert)) {
			return cert;
		}
		return null;
	}

	private static String getCN(byte[] encodedName, String fullName) {
		try {
			RDN[] rdns = X500Name.getInstance(encodedName).getRDNs(BCStyle.CN);
			if (rdns.length > 0) {
				// With several CN values, only the first is used.
				ASN1Encodable value = rdns[0].getFirst().getValue();
				return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
			}
		} catch (Exception ex) {
			Tracer.trace("Nombre no valido: " + fullName, ex);
		}
		return fullName;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// The & 0xff makes the byte unsigned, so (byte) 0xAB prints "ab" rather than a
			// negative number.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static void section(StringBuilder sb, boolean html, String title, String value) {
		if (html) {
			sb.append("<b>").append(escape(title)).append("</b><br>").append(escape(value)).append("<br><br>");
		} else {
			sb.append(title).append("\n").append(value).append("\n\n");
		}
	}

	private static void line(StringBuilder sb, boolean html, String text) {
		sb.append(html ? escape(text) + "<br>" : text + "\n");
	}

	private static String escape(String s) {
		// & is replaced first so the entities added afterwards are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
