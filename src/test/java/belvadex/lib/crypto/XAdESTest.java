/*
 * Signs with XAdES at several levels and in several forms, and checks each result with the JDK
 * javax.xml.crypto.dsig validator. Setup makes a self-signed signing certificate, loads it through
 * CertKeyStore as the signer ck, and starts a stub server given the same PKCS#12 file as issuers.
 * The timestamp and OCSP URL parameters point at that server, so levels that add a timestamp or
 * OCSP references contact it. verify parses the output, checks how many ds:Signature elements it
 * holds and validates each with kp's public key. Parameters that a test changes are reset in
 * finally so later tests see their defaults.
 */
package belvadex.lib.crypto;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.Parameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.*;
import org.junit.jupiter.api.*;
import org.w3c.dom.*;

import support.Certs;
import support.Server;

/** Firmas XAdES verificadas con javax.xml.crypto.dsig; TSA y OCSP del servidor de stubs/ (support.Server). */
class XAdESTest {
	static final String DS = XMLSignature.XMLNS, XA = XAdES.XADES_NS;
	static final byte[] DATA = "datos a firmar".getBytes();
	static KeyPair kp;
	static CertKey ck;
	static Server server;

	@BeforeAll
	static void setUp() throws Exception {
		kp = Certs.keyPair();
		X509Certificate cert = Certs.cert("CN=Firmante", kp, "CN=Firmante", kp, null, -1, 1, Certs.SIGNING, null);
		CertKeyStore cks = new CertKeyStore();
		Path p12 = Files.createTempFile("firmante", ".p12");
		cks.useKeyStorePKCS12(Certs.store(Certs.p12("firmante", kp.getPrivate(), "1234", cert), "1234", p12), "1234");
		// The one signing-capable entry becomes the signer for every test.
		ck = cks.filterCertificates(null, true, true).get(0);
		server = new Server("--issuers", p12.toString(), "--issuers-password", "1234");
		Parameter.set("timestamp-url", server.base + "/tsa");
		Parameter.set("va-universal-ocsp-url", server.base + "/ocsp");
	}

	@AfterAll
	static void tearDown() {
		server.close();
	}

	/**
	 * Each call builds a fresh signer at the given level with the shared certificate.
	 */
	static XAdES xades(int level) {
		XAdES x = new XAdES();
		x.setAdESLevel(level);
		x.setSigningCert(ck);
		return x;
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for signature
		// unmarshalling.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** Valida todas las ds:Signature; detached: los datos de la referencia externa. */
	static Document verify(byte[] xml, int signatures, byte[] detached) throws Exception {
		Document doc = parse(xml);
		NodeList sigs = doc.getElementsByTagNameNS(DS, "Signature");
		assertEquals(signatures, sigs.getLength());
		for (int i = 0; i < sigs.getLength(); i++) {
			assertTrue(valid(doc, (Element) sigs.item(i), detached), "signature " + i);
		}
		return doc;
	}

	static boolean valid(Document doc, Element sig, byte[] detached) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Validation uses kp's public key directly instead of any key info inside the signature.
		DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), sig);
		NodeList all = doc.getElementsByTagName("*");
		// Every Id attribute is registered as an XML ID so that same-document references such as
		// "#id" resolve, since the parser does not mark them without a schema.
		for (int j = 0; j < all.getLength(); j++) {
			if (((Element) all.item(j)).hasAttribute("Id")) {
				ctx.setIdAttributeNS((Element) all.item(j), null, "Id");
			}
		}
		// A reference to urn:detached resolves to the supplied detached bytes, and every other URI
		// goes to the default dereferencer.
		ctx.setURIDereferencer((r, c) -> "urn:detached".equals(r.getURI())
				? new OctetStreamData(new ByteArrayInputStream(detached))
				: fac.getURIDereferencer().dereference(r, c));
		return fac.unmarshalXMLSignature(ctx).validate(ctx);
	}

	static int count(Document d, String name) {
		return d.getElementsByTagNameNS(XA, name).getLength();
	}

	static String text(Document d, String ns, String name) {
		// Reads the text of the first match; an absent element makes item(0) null and the call
		// throws NullPointerException.
		return d.getElementsByTagNameNS(ns, name).item(0).getTextContent();
	}

	static String policyHash(Document d) {
		return ((Element) d.getElementsByTagNameNS(XA, "SigPolicyHash").item(0))
				.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent();
	}

	@Test
	void levelsNoneBesTAndC() throws Exception {
		// Level 0 has no SignedProperties, level 1 adds signing time and certificate, level 2 adds
		// a signature timestamp, and level 3 adds certificate and OCSP references.
		for (int level = 0; level <= 3; level++) {
			Document d = verify(xades(level).signDettached(DATA, null), 1, DATA);
			int bes = level > 0 ? 1 : 0;
			assertEquals(bes, count(d, "SignedProperties"), "level " + level);
			assertEquals(bes, count(d, "SigningTime"));
			assertEquals(bes, count(d, "SigningCertificate"));
			assertEquals(0, count(d, "SignaturePolicyIdentifier"));
			assertEquals(level > 1 ? 1 : 0, count(d, "SignatureTimeStamp"));
			assertEquals(level == 3 ? 1 : 0, count(d, "CompleteCertificateRefs"));
			assertEquals(level == 3 ? 1 : 0, count(d, "OCSPRef"));
			if (level > 1) {
				// el sello de tiempo es del ds:SignatureValue canonicalizado
				org.apache.xml.security.Init.init();
				ByteArrayOutputStream c14n = new ByteArrayOutputStream();
				Canonicalizer.getInstance(CanonicalizationMethod.INCLUSIVE)
						.canonicalizeSubtree(d.getElementsByTagNameNS(DS, "SignatureValue").item(0), c14n);
				TimeStampToken tst = new TimeStampToken(new CMSSignedData(
						Base64.getDecoder().decode(text(d, XA, "EncapsulatedTimeStamp"))));
				assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(c14n.toByteArray()),
						tst.getTimeStampInfo().getMessageImprintDigest());
			}
		}
	}

	@Test
	void policyRoleAndDetachedReferenceFromParameters() throws Exception {
		Parameter.set("ades-add-policy", "1");
		Parameter.set("signature-signerrole", "proveedor");
		Parameter.set("signature-dettached-ref-type", "urn:tipo");
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
			// A precomputed SHA-256 hash is signed, and the check against DATA shows the reference
			// digest equals that hash.
			Document d = verify(xades(1).signHashDettached(hash, null), 1, DATA);
			assertEquals(Parameter.getValue("xades-signature-policy-id-identifier"), text(d, XA, "Identifier"));
			assertEquals(Parameter.getValue("xades-signature-policy-hash"), policyHash(d));
			assertEquals("proveedor", text(d, XA, "ClaimedRole"));
			Element ref = (Element) d.getElementsByTagNameNS(DS, "Reference").item(0);
			// The detached reference URI is urn:detached, the same value valid() maps to the
			// detached data.
			assertEquals("urn:detached", ref.getAttribute("URI"));
			assertEquals("urn:tipo", ref.getAttribute("Type"));
		} finally {
			Parameter.set("ades-add-policy", "");
			Parameter.set("signature-signerrole", "");
			Parameter.set("signature-dettached-ref-type", "");
		}
	}

	@Test
	void envelopingHoldsBinaryOrXmlData() throws Exception {
		// Binary data is stored as Base64 text in ds:Object; the MIME decoder also accepts line
		// breaks in it.
		Document d = verify(xades(1).signEnveloping(DATA, false, null), 1, null);
		assertArrayEquals(DATA, Base64.getMimeDecoder().decode(
				d.getElementsByTagNameNS(DS, "Object").item(0).getTextContent()));
		// With the XML flag true, the content stays as elements, so element b can be found as a
		// node.
		d = verify(xades(1).signEnveloping("<a><b>x</b></a>".getBytes(), true, null), 1, null);
		assertEquals("x", d.getElementsByTagName("b").item(0).getTextContent());
	}

	@Test
	void cosignEnvelopedKeepsEarlierSignaturesValid() throws Exception {
		// A level 0 signature is added over a document that already has a level 1 signature, and
		// both must still validate.
		byte[] once = xades(1).cosignEnveloped("<doc><a>1</a></doc>".getBytes(), null);
		Document d = verify(xades(0).cosignEnveloped(once, null), 2, null);
		// The second ds:Signature in document order sits directly under the root element doc.
		assertEquals("doc", d.getElementsByTagNameNS(DS, "Signature").item(1).getParentNode().getNodeName());
	}

	@Test
	void countersignEnvelopingSignsSignatureValueAndShowsSigners() throws Exception {
		for (int level = 0; level <= 1; level++) {
			byte[] counter = xades(1).countersignEnveloping(xades(level).signEnveloping(DATA, false, null), null);
			Document d = verify(counter, 2, null);
			Element cs = (Element) d.getElementsByTagNameNS(XA, "CounterSignature").item(0);
			Element ref = (Element) cs.getElementsByTagNameNS(DS, "Reference").item(0);
			assertEquals(XAdES.TYPE_COUNTERSIGNED_SIGNATURE, ref.getAttribute("Type"));
			Element value = (Element) d.getElementsByTagNameNS(DS, "SignatureValue").item(0);
			// The countersignature points at the first ds:SignatureValue through its Id.
			assertEquals("#" + value.getAttribute("Id"), ref.getAttribute("URI"));
			// getSignatureInfo lists both signatures, and the second entry holds the shared
			// signer's certificate.
			List<ObjectSignatureInformation.Signature> sigs = new XAdES().getSignatureInfo(counter).signatures();
			assertEquals(2, sigs.size());
			assertEquals(ck.cert, sigs.get(1).ck.cert);
		}
	}

	@Test
	void facturaeCarriesPolicy() throws Exception {
		String invoice = "<fe:Facturae xmlns:fe=\"http://www.facturae.es/Facturae/2009/v3.2/Facturae\">"
				+ "<FileHeader><SchemaVersion>3.2</SchemaVersion></FileHeader></fe:Facturae>";
		// Even at level 0, the Facturae form carries the Facturae policy and the emisor role.
		Document d = verify(xades(0).signFacturae(invoice.getBytes()), 1, null);
		assertEquals(XAdES.FACTURAE_POLICY_ID, text(d, XA, "Identifier"));
		assertEquals(XAdES.FACTURAE_POLICY_HASH, policyHash(d));
		assertEquals("emisor", text(d, XA, "ClaimedRole"));
	}

	@Test
	void envelopedSelectNodeSignsOnlyThatNode() throws Exception {
		// Element a has an Id attribute and b does not, so node selection is tried both with and
		// without one; the signature is placed in element s.
		String xml = "<f:r xmlns:f=\"urn:f\"><f:a Id=\"A\">1</f:a><f:b>2</f:b><f:s/></f:r>";
		for (String node : new String[] { "a", "f:b" }) {
			String out = xades(1).signXAdESEnvelopedSelectNode(xml, new String[] { node }, "s",
					CanonicalizationMethod.EXCLUSIVE, "ISO-8859-1");
			// The output declares the requested encoding, so it is turned back into bytes as
			// ISO-8859-1 before parsing.
			assertTrue(out.contains("encoding=\"ISO-8859-1\""));
			Document d = verify(out.getBytes("ISO-8859-1"), 1, null);
			assertEquals("f:s", d.getElementsByTagNameNS(DS, "Signature").item(0).getParentNode().getNodeName());
			// solo el nodo elegido esta firmado
			String[] a = { ">1</f:a>", ">9</f:a>" }, b = { ">2</f:b>", ">9</f:b>" };
			String[] signedNode = node.equals("a") ? a : b, otherNode = node.equals("a") ? b : a;
			// Editing the node that was not selected keeps the signature valid, while editing the
			// selected node breaks it.
			verify(out.replace(otherNode[0], otherNode[1]).getBytes("ISO-8859-1"), 1, null);
			Document bad = parse(out.replace(signedNode[0], signedNode[1]).getBytes("ISO-8859-1"));
			assertFalse(valid(bad, (Element) bad.getElementsByTagNameNS(DS, "Signature").item(0), null));
		}
		// sin nodos: todo el documento
		String all = xades(1).signXAdESEnvelopedSelectNode(xml, new String[0], "s", null, null);
		verify(all.getBytes("UTF-8"), 1, null);
		Document bad = parse(all.replace(">2</f:b>", ">9</f:b>").getBytes("UTF-8"));
		assertFalse(valid(bad, (Element) bad.getElementsByTagNameNS(DS, "Signature").item(0), null));
	}

	@Test
	void manifestReference() throws Exception {
		// The & in the URI has to be escaped in the XML for parsing to succeed, and the parsed
		// attribute returns the original text.
		Element ref = parse(XAdES.createManifest("urn:doc&1", "SHA-256", "abc=").getBytes()).getDocumentElement();
		assertEquals("urn:doc&1", ref.getAttribute("URI"));
		assertEquals(DigestMethod.SHA256,
				((Element) ref.getElementsByTagNameNS(DS, "DigestMethod").item(0)).getAttribute("Algorithm"));
		// The whole Reference's text content is only the digest value.
		assertEquals("abc=", ref.getTextContent());
	}
}
