/*
 * Exercises each signing job end to end: a transaction is seeded, the program runs it, and the
 * stored results are read back and parsed with BouncyCastle, the XML DOM or iText. Only the CAdES
 * test starts DesktopApplication in a child JVM, so that a dialog can be answered; the others go
 * through the inherited run helper. Each test checks the produced signature itself, not just the
 * reported status.
 */
package com.belvadex.desktop.protocol.services;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.cms.*;
import org.junit.jupiter.api.*;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import belvadex.lib.crypto.XAdES;
import support.*;

/** JOBS.md 4, 5, 6: each family of signatures, the hash and XAdES on a node, results verified. */
class SignJobsTest extends SignFixture {
	/**
	 * Element a carries Id n, so an enveloped signature of node a must reference #n; the empty
	 * element b is where the node test asks for the signature to go.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><a Id=\"n\">hola</a><b/></doc>";

	/** CAdES-C through main, as the browser starts it; the CA is trusted through the program's ca.properties. */
	@Test
	void cadesThroughMain() throws Exception {
		// Child.run puts this folder before the class path, so the child sees
		// cp/resources/ca/test.cer and cp/resources/ca.properties ahead of the project's own
		// files.
		Path cp = Files.createDirectories(dir.resolve("cp/resources/ca"));
		Files.write(cp.resolve("test.cer"), ca.getEncoded());
		Files.write(cp.getParent().resolve("ca.properties"), "test=test.cer\n".getBytes());
		// The extra JSON asks for AdES level c, which is why the unsigned attributes checked below
		// must exist.
		String token = s.create(sign(s, "cades-sign-attached", ",\"signSetAdESLevel\":\"c\"", in("inline-text", "hola", "inline", null, null)));
		// GUI_OKBUTTON answers the first dialog the run shows; the child's output is the assertion
		// message, so a failing status prints what the program logged.
		Child c = Child.run(dir.resolve("cp").toString(), "com.belvadex.desktop.protocol.DesktopApplication",
				List.of("GUI_OKBUTTON"), null, null, s.address(token));
		JsonNode t = s.get(token);
		assertEquals("SIGN_EXECUTED", t.path("status").asText(), c.out);
		CMSSignedData sd = cms(result(t, 0), null, 1);
		assertEquals("hola", new String((byte[]) sd.getSignedContent().getContent()));
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		// timestamp, OCSP response refs and certificate refs: the CA
		for (String oid : new String[] { "14", "22", "21" }) {
			assertNotNull(si.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2." + oid)), oid);
		}
		// The first value of the certificate references attribute is a sequence of OtherCertID,
		// and its first entry must hash with SHA-1 to the test CA's DER encoding.
		ASN1Sequence refs = ASN1Sequence.getInstance(si.getUnsignedAttributes()
				.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.21")).getAttrValues().getObjectAt(0));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(ca.getEncoded()),
				OtherCertID.getInstance(refs.getObjectAt(0)).getCertHash());
	}

	@Test
	void xades() throws Exception {
		JsonNode t = run(s, sign(s, "xades-sign-enveloping", "", in("inline-text", "hola", "inline", null, null)));
		Document d = xmlVerify(result(t, 0), 1);
		// Enveloping means the first ds:Object holds the b64 text of the input, so the data
		// travels inside the signature.
		assertEquals(b64("hola".getBytes()), d.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Object").item(0).getTextContent());
	}

	@Test
	void facturae() throws Exception {
		String f = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fe:Facturae xmlns:fe=\"http://www.facturae.es/Facturae/2009/v3.2/Facturae\"><FileHeader/></fe:Facturae>";
		JsonNode t = run(s, sign(s, "facturae", "", in("inline-text", f, "inline", null, null)));
		Document d = xmlVerify(result(t, 0), 1);
		// The policy Identifier must be the Facturae one, and the root must still be Facturae, so
		// the signature was added inside the invoice.
		assertEquals(XAdES.FACTURAE_POLICY_ID, d.getElementsByTagNameNS(XAdES.XADES_NS, "Identifier").item(0).getTextContent());
		assertEquals("Facturae", d.getDocumentElement().getLocalName());
	}

	/** pdf and pades, with and without the TSA's timestamp. */
	@Test
	void pdf() throws Exception {
		String pdf = b64(newPdf(1));
		for (String type : new String[] { "pdf", "pades", "pdf-timestamped", "pades-timestamped" }) {
			JsonNode t = run(s, sign(s, type, "", in("inline-binary", pdf, "inline", null, null)));
			AcroFields af = pdfVerify(result(t, 0), 1);
			String name = af.getSignatureNames().get(0);
			// pades types must carry the ETSI CAdES SubFilter, and pdf types the Adobe PKCS#7 one.
			assertEquals(type.startsWith("pades") ? "/ETSI.CAdES.detached" : "/adbe.pkcs7.detached",
					af.getSignatureDictionary(name).get(com.itextpdf.text.pdf.PdfName.SUBFILTER).toString(), type);
			PdfPKCS7 p7 = af.verifySignature(name);
			assertEquals(type.endsWith("timestamped"), p7.getTimeStampToken() != null, type);
			// The imprint is checked only when a token exists, so the untimestamped types pass
			// this line.
			assertTrue(p7.getTimeStampToken() == null || p7.verifyTimestampImprint(), type);
		}
	}

	/** Hash: the digest (signature-hashalgo) of each input. */
	@Test
	void hash() throws Exception {
		Path f = Files.write(dir.resolve("hash.txt"), "adios".getBytes());
		JsonNode t = run(s, tx(s, "hash", "", ",\"signature-hashalgo\":\"SHA-512\"",
				in("inline-text", "hola", "inline", null, null), in("file", f.toString(), "inline", null, null)));
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		assertArrayEquals(md.digest("hola".getBytes()), result(t, 0));
		assertArrayEquals(md.digest("adios".getBytes()), result(t, 1));
		assertEquals("true", t.path("actionOutput").asText());
	}

	/** signXAdESEnvelopedSelectNode and its Base64 form: the signed XML is the action output. */
	@Test
	void node() throws Exception {
		for (String method : new String[] { "signXAdESEnvelopedSelectNode", "signXAdESEnvelopedSelectNodeBase64" }) {
			boolean base64 = method.endsWith("Base64");
			// The same JSON key carries the document for both methods: b64 text for the Base64 one
			// and plain XML otherwise.
			JsonNode t = run(s, tx(s, method, "\"xmlDocumentBase64\":" + q(base64 ? b64(XML.getBytes()) : XML)
					+ ",\"nodeNameToSign\":\"a\",\"nodeNameToInsertSignature\":\"b\",\"xmlDocumentEncoding\":\"UTF-8\"", ""));
			String out = t.path("actionOutput").asText();
			Document d = xmlVerify(base64 ? Base64.getDecoder().decode(out) : out.getBytes("UTF-8"), 1);
			assertEquals("b", d.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature").item(0).getParentNode().getNodeName());
			assertEquals("#n", d.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Reference").item(0).getAttributes().getNamedItem("URI").getNodeValue(), method);
		}
	}
}
