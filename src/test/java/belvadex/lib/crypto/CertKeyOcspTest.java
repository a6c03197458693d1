/*
 * Checks CertKey.getRevocationStatus against a local OCSP responder built on the JDK HttpServer
 * and BouncyCastle. The handler parses each request, answers for the first requested certificate
 * ID and copies the request's nonce into the response. The static mode field chooses the status,
 * the signing key, the certificate sent and the HTTP code. The test points va-universal-ocsp-url
 * at the server and sets mode before each call. It expects 0 for good, 1 for revoked, and 2 for
 * unknown, badly signed, failed or unverifiable answers.
 */
package belvadex.lib.crypto;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.Parameter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import support.Certs;

/** Estado de revocacion a partir de la respuesta de un OCSP local firmado con BouncyCastle. */
class CertKeyOcspTest {

	// respuesta que da el servidor: good, revoked, unknown, rogue (firma ajena), delegated, selfmade
	// (respondedor autofirmado ajeno al emisor), error
	static volatile String mode;

	@Test
	void revocationStatusFromOcspAnswer() throws Exception {
		// The user and both responder certificates share kp, so an answer signed with kp's private
		// key matches each of their public keys.
		KeyPair caKp = Certs.keyPair(), kp = Certs.keyPair();
		X509Certificate ca = Certs.ca("OCSP CA", caKp);
		X509Certificate user = Certs.cert("CN=OCSP CA", caKp, "CN=user", kp, null, -1, 30, KeyUsage.digitalSignature, null);
		// This responder is issued by the CA and carries the OCSP-signing extended key usage; it
		// signs in delegated mode.
		X509Certificate responder = Certs.cert("CN=OCSP CA", caKp, "CN=ocsp", kp, null, -1, 30, KeyUsage.digitalSignature,
				null, Certs.eku(KeyPurposeId.id_kp_OCSPSigning));
		// This certificate has the same subject and usage but is self-signed instead of issued by
		// the CA.
		X509Certificate selfmade = Certs.cert("CN=ocsp", kp, "CN=ocsp", kp, null, -1, 30, KeyUsage.digitalSignature,
				null, Certs.eku(KeyPurposeId.id_kp_OCSPSigning));

		// Port 0 lets the system choose a free port, which is read back through getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ocsp", ex -> {
			try {
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				CertificateID id = req.getRequestList()[0].getCertID();
				// Only revoked and unknown set their own status, so rogue, selfmade and error
				// answer good and differ only in key, certificate or HTTP code.
				CertificateStatus status = "revoked".equals(mode) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: "unknown".equals(mode) ? new UnknownStatus() : CertificateStatus.GOOD;
				// The responder ID is always the CA name, whichever key signs the response.
				BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP CA")));
				b.addResponse(id, status);
				Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				b.setResponseExtensions(new Extensions(nonce));
				// delegated: firma un respondedor con id-kp-OCSPSigning; rogue: un certificado sin ese uso
				boolean delegated = "delegated".equals(mode), self = "selfmade".equals(mode);
				// The certificate sent with the response is the delegated responder, the
				// self-signed one, or, in all other modes, the user certificate.
				X509CertificateHolder[] chain = new X509CertificateHolder[] {new JcaX509CertificateHolder(
						delegated ? responder : self ? selfmade : user)};
				// The signing key is kp for delegated, selfmade and rogue, and the CA key
				// otherwise. In rogue mode, kp's signature matches the user certificate sent,
				// which lacks OCSP-signing usage.
				byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
						b.build(new JcaContentSignerBuilder("SHA256withRSA").build(
								delegated || self || "rogue".equals(mode) ? kp.getPrivate() : caKp.getPrivate()), chain, new Date()))
						.getEncoded();
				ex.getResponseHeaders().add("Content-Type", "application/ocsp-response");
				// Error mode sends a well-formed signed body with status 500, so only the HTTP
				// code sets it apart from good.
				ex.sendResponseHeaders("error".equals(mode) ? 500 : 200, body.length);
				ex.getResponseBody().write(body);
			} catch (Exception e) {
				// A request that fails to parse gets an empty 400 reply.
				ex.sendResponseHeaders(400, -1);
			}
			ex.close();
		});
		server.start();
		try {
			Parameter.set("va-universal-ocsp-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp");
			CertKeyStore store = new CertKeyStore();
			store.m_trustedCerts.add(ca);
			CertKey ck = new CertKey(user, "user", store);

			mode = "good";
			assertEquals(0, ck.getRevocationStatus());
			// The response fetched by the good call can be read back through getOCSPResp.
			assertEquals(OCSPRespBuilder.SUCCESSFUL, ck.getOCSPResp().getStatus());
			mode = "delegated";
			assertEquals(0, ck.getRevocationStatus());
			mode = "revoked";
			assertEquals(1, ck.getRevocationStatus());
			mode = "unknown";
			assertEquals(2, ck.getRevocationStatus());
			mode = "rogue";
			assertEquals(2, ck.getRevocationStatus());
			mode = "selfmade";
			assertEquals(2, ck.getRevocationStatus());
			mode = "error";
			assertEquals(2, ck.getRevocationStatus());
			// sin el emisor entre las AC de confianza no se puede verificar
			mode = "good";
			assertEquals(2, new CertKey(user, "user", new CertKeyStore()).getRevocationStatus());
		} finally {
			// Stops the server at once, even when an assertion above has failed.
			server.stop(0);
		}
	}
}
