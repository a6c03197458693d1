/*
 * Runs signing transactions in this JVM through SignFixture and checks the results with
 * cryptographic verification: sign types that add to existing signatures, AdES levels and the
 * policy, each input and output type, the signing dialog, and the PDF appearance options. Each
 * test builds the transaction JSON with sign and in, runs it with run (uploading the documents for
 * url inputs), and decodes each input's result with result. Dialog answers are queued with
 * Dialogs.answer before the run that needs them.
 */
package com.belvadex.desktop.protocol.services;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.security.MessageDigest;

import javax.xml.crypto.dsig.XMLSignature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.*;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.*;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.pdf.*;

import belvadex.lib.crypto.XAdES;
import belvadex.lib.i18n;
import support.*;

/** The branches the signing jobs rest on: sign types that add to a signature, levels, in/out types, dialogs, PDF options. */
class SignBranchesTest extends SignFixture {
	static final byte[] HOLA = "hola".getBytes();

	/**
	 * One input with inline output and no uploads.
	 */
	static JsonNode sign1(String type, String config, String inType, String in) throws Exception {
		return run(s, sign(s, type, config, SignFixture.in(inType, in, "inline", null, null)));
	}

	static String content(byte[] cms) throws Exception {
		// Verifies an attached CMS with one signer and returns the content it wraps as a string.
		return new String((byte[]) cms(cms, null, 1).getSignedContent().getContent());
	}

	/** Detached signatures of a hash and of a url input's document, and co-signing (CMS, XML, PDF) keeps the signatures already there. */
	@Test
	void signTypesAddingToSignatures() throws Exception {
		// The SHA-256 of "hola" is sent as an inline-hash input, and the detached result must
		// verify against "hola" itself.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(HOLA);
		byte[] detached = result(sign1("cades-sign-dettached", "", "inline-hash", b64(hash)), 0);
		cms(detached, HOLA, 1);
		// Both co-sign types on the detached signature must give two signers that still verify
		// against "hola".
		for (String type : new String[] { "cades-cosign-dettached", "cms-cosign-dettached" }) {
			cms(result(sign1(type, "", "inline-binary", b64(detached)), 0), HOLA, 2);
		}
		byte[] attached = result(sign1("cades-sign-attached", "", "inline-text", "hola"), 0);
		// The attached co-signature has two signers and keeps "hola" as its content.
		CMSSignedData two = cms(result(sign1("cades-cosign-attached", "", "inline-binary", b64(attached)), 0), null, 2);
		assertArrayEquals(HOLA, (byte[]) two.getSignedContent().getContent());

		Document d = xmlVerify(result(sign1("xades-sign-dettached", "", "inline-hash", b64(hash)), 0), 1);
		// The first DigestValue equals the hash sent, so the hash input is used as the digest and
		// not hashed again.
		assertEquals(b64(hash), d.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent());
		byte[] xml = result(sign1("xades-cosign-enveloped", "", "inline-text", "<doc>hola</doc>"), 0);
		// Signing an already signed enveloped document must leave two signatures that both verify.
		xmlVerify(result(sign1("xades-cosign-enveloped", "", "inline-binary", b64(xml)), 0), 2);
		byte[] enveloping = result(sign1("xades-sign-enveloping", "", "inline-text", "hola"), 0);
		// The countersignature adds a second ds:Signature and exactly one CounterSignature
		// element.
		d = xmlVerify(result(sign1("xades-countersign-enveloping", "", "inline-binary", b64(enveloping)), 0), 2);
		assertEquals(1, d.getElementsByTagNameNS(XAdES.XADES_NS, "CounterSignature").getLength());

		byte[] pdf = result(sign1("pdf", "", "inline-binary", b64(newPdf(1))), 0);
		// PAdES over a PDF signed once must leave two signatures that verify.
		pdfVerify(result(sign1("pades", "", "inline-binary", b64(pdf)), 0), 2);

		// a url input's document (the error window, should it open, is answered)
		Dialogs.answer("GUI_OKBUTTON");
		// "hola" uploaded for input 0 is the document that a url input signs.
		cms(result(run(s, sign(s, "cades-sign-dettached", "", in("url", null, "inline", null, null)), HOLA), 0), HOLA, 1);
	}

	/** signSetAdESLevel none, bes, t (the TSA's timestamp over the signature), the policy; a failing TSA. */
	@Test
	void levelsAndPolicy() throws Exception {
		// Level none leaves out the signing-certificate attribute, which bes adds; bes has no
		// policy and no unsigned attributes.
		SignerInformation none = signer("none", "");
		assertNull(none.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate));
		SignerInformation bes = signer("bes", "");
		assertNotNull(bes.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate));
		assertNull(bes.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId));
		assertNull(bes.getUnsignedAttributes());
		SignerInformation t = signer("t", ",\"ades-add-policy\":\"1\"");
		Attribute ts = t.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(ts.getAttrValues().getObjectAt(0)));
		// The timestamp's message imprint must be the SHA-256 of the signature value, which shows
		// the TSA stamped this signature.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(t.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		Attribute policy = t.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
		// The policy attribute must contain the OID prefix given here.
		assertTrue(policy.getAttrValues().toString().contains("1.3.6.1.4.1.14777"), policy.getAttrValues().toString());

		Document d = xmlVerify(result(sign1("xades-sign-enveloping", ",\"signSetAdESLevel\":\"t\",\"ades-add-policy\":\"1\"", "inline-text", "hola"), 0), 1);
		assertEquals(1, d.getElementsByTagNameNS(XAdES.XADES_NS, "SignatureTimeStamp").getLength());
		// XAdES level t carries one SignatureTimeStamp, and the policy identifier is this urn.
		assertEquals("urn:belvadex:policies:politicaExt:default", d.getElementsByTagNameNS(XAdES.XADES_NS, "Identifier").item(0).getTextContent());

		// the worker fails: the progress dialog closes (run checks it) and the error code reaches the server
		Dialogs.answer("GUI_OKBUTTON");
		// The TSA URL points at "/none" on the server, so stamping fails; the preemptive 60 s
		// limit turns a hang into a failure, and OK closes the error window.
		JsonNode failed = assertTimeoutPreemptively(java.time.Duration.ofSeconds(60), () -> sign1("cades-sign-attached",
				",\"signSetAdESLevel\":\"t\",\"timestamp-url\":\"" + s.base + "/none\"", "inline-text", "hola"));
		assertEquals("[\"ERR_CANNOTCREATETIMETSAMP\"]", failed.path("errors").toString());
	}

	static SignerInformation signer(String level, String config) throws Exception {
		// The level goes in as signSetAdESLevel, so tx does not add its default bes; config adds
		// further keys after it.
		byte[] r = result(sign1("cades-sign-attached", ",\"signSetAdESLevel\":\"" + level + "\"" + config, "inline-text", "hola"), 0);
		return (SignerInformation) cms(r, null, 1).getSignerInfos().getSigners().iterator().next();
	}

	/** Several inputs, each in and out type, each its own result; the chosen files go back to the server. */
	@Test
	void inputAndOutputTypes() throws Exception {
		Path f2 = Files.write(dir.resolve("t2.txt"), "t2".getBytes()), o2 = dir.resolve("t2.cades");
		Path f4 = Files.write(dir.resolve("t4.txt"), "t4".getBytes()), o4 = dir.resolve("t4.cades");
		Path fin = Files.createDirectories(dir.resolve("in")), fout = Files.createDirectories(dir.resolve("out"));
		Files.write(fin.resolve("a.txt"), "t5a".getBytes());
		Files.write(fin.resolve("b.txt"), "t5b".getBytes());
		// The answers for the filechooser input: first the file to sign, then the file to write.
		Dialogs.answer("file:" + f4, "file:" + o4);
		// Seven inputs with indexes 0 to 6; only upload 3 is given, "t3" for the url input at
		// index 3.
		JsonNode t = run(s, sign(s, "cades-sign-attached", "", in("inline-text", "t0", "inline", null, null),
				in("inline-binary", b64("t1".getBytes()), "url", null, null), in("file", f2.toString(), "file", o2.toString(), null),
				in("url", null, "inline", null, null), in("filechooser", null, "filechooser", null, null),
				in("folder", fin.toString(), "folder", fout.toString(), null), in("inline-text", "t6", "inline", null, null)),
				null, null, null, "t3".getBytes());
		assertEquals("t0", content(result(t, 0)));
		assertEquals("t1", content(result(t, 1)));
		// Input 1, whose out type is url, is reported with signatureType 4.
		assertEquals(4, t.path("signatureList").path("1").path("signatureType").asInt(), "signaturefile upload");
		assertEquals("t2", content(Files.readAllBytes(o2)));
		assertEquals("t3", content(result(t, 3)));
		assertEquals("t4", content(Files.readAllBytes(o4)));
		JsonNode chosen = t.path("inputs").path("4");
		// The filechooser input is written back to the server as a file input with the chosen
		// paths.
		assertEquals("file|" + f4 + "|file|" + o4, chosen.path("inType").asText() + "|" + chosen.path("inContent").asText() + "|"
				+ chosen.path("outType").asText() + "|" + chosen.path("outContent").asText());
		// A folder input signs each file into the out folder under its own name with ".cades"
		// added.
		assertEquals("t5a", content(Files.readAllBytes(fout.resolve("a.txt.cades"))));
		assertEquals("t5b", content(Files.readAllBytes(fout.resolve("b.txt.cades"))));
		assertEquals("t6", content(result(t, 6)));
		// Only inputs 0, 1, 3 and 6 appear in signatureList; the file, filechooser and folder
		// outputs were written to disk.
		assertEquals("[\"0\",\"1\",\"3\",\"6\"]", new com.fasterxml.jackson.databind.ObjectMapper()
				.valueToTree(t.path("signatureList").fieldNames()).toString());
	}

	/** dlgsign-show=1: the data and, by its button, the signatures a document holds; OK signs, Cancel posts the error. */
	@Test
	void signDialog() throws Exception {
		byte[] signed = result(sign1("cades-sign-attached", "", "inline-text", "hola"), 0);
		Path file = Files.write(dir.resolve("firmado.p7s"), signed);
		// Answers for the signing dialog, its OK, and closing the window that follows.
		Dialogs.answer("+1", "GUI_OKBUTTON", "close");
		// Three already signed inputs: inline, from a file, and by url, with the signed bytes
		// uploaded as index 2.
		JsonNode t = run(s, sign(s, "cades-cosign-attached", ",\"dlgsign-show\":\"1\"",
				in("inline-binary", b64(signed), "inline", null, null), in("file", file.toString(), "inline", null, null),
				in("url", null, "inline", null, null)), null, null, signed);
		// Co-signing gives each input a second signer.
		for (int i = 0; i < 3; i++) {
			cms(result(t, i), null, 2);
		}
		String seen = Dialogs.seen();
		// The dialog text must name the signer and show an entry for each of the three inputs.
		assertTrue(seen.contains("Firmante Test") && seen.contains(i18n.get("GUI_BINARYDATA").translate() + " 1")
				&& seen.contains("firmado.p7s 1") && seen.contains("3 " + i18n.get("GUI_BINARYDATA").translate() + " 1"), seen);
		assertTrue(seen.contains(i18n.get("GUI_VISUALIZATIONWITHOUTVERIFY").translate()) && seen.contains("CN=Firmante Test"), seen);

		Dialogs.reset();
		// Cancel on the signing dialog, then OK on the error window that follows.
		Dialogs.answer("GUI_CANCELBUTTON", "GUI_OKBUTTON");
		t = run(s, sign(s, "cades-sign-attached", ",\"dlgsign-show\":\"1\"", in("inline-text", "hola", "inline", null, null)));
		assertEquals("[\"ERR_CANCELEDBYUSER\"]", t.path("errors").toString());
		// A cancelled job posts the error code and no signatures.
		assertEquals(0, t.path("signatureList").size());
		// The first dialog shown must include the data to be signed.
		assertTrue(Dialogs.SEEN.get(0).contains("hola"), Dialogs.seen());
	}

	/** Parameter's PDF options from the input configuration: rectangle, page, reason, location, contact, image, text, font. */
	@Test
	void pdfOptions() throws Exception {
		// An 8×8 PNG is enough for the signature image.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
		// The rectangle runs from 50,60 to 250,160 on page 2; the text uses the name, location and
		// date placeholders, the date formatted as the year, in Courier at size 9.
		String cfg = "\"pdf-signature-llx\":\"50\",\"pdf-signature-lly\":\"60\",\"pdf-signature-urx\":\"250\",\"pdf-signature-ury\":\"160\","
				+ "\"pdf-signature-page\":\"2\",\"pdf-signature-reason\":\"Razon\",\"pdf-signature-location\":\"Bilbao\","
				+ "\"pdf-signature-contact\":\"a@b.eus\",\"pdf-signature-image-bytes\":\"" + b64(png.toByteArray()) + "\","
				+ "\"pdf-signature-text\":\"${pdf-signature-name}~#~${pdf-signature-location} ${pdf-signature-date}\","
				+ "\"pdf-signature-text-date-format\":\"yyyy\",\"pdf-signature-text-font-name\":\"Courier\",\"pdf-signature-text-font-size\":\"9\"";
		JsonNode t = run(s, sign(s, "pades", ",\"ades-add-policy\":\"1\"", in("inline-binary", b64(newPdf(2)), "inline", null, cfg)));
		byte[] pdf = result(t, 0);
		AcroFields af = pdfVerify(pdf, 1);
		String name = af.getSignatureNames().get(0);
		AcroFields.FieldPosition pos = af.getFieldPositions(name).get(0);
		// The field must lie on page 2 at exactly 50 60 250 160 in PDF units.
		assertEquals("2 50 60 250 160", pos.page + " " + (int) pos.position.getLeft() + " " + (int) pos.position.getBottom() + " "
				+ (int) pos.position.getRight() + " " + (int) pos.position.getTop());
		PdfDictionary sig = af.getSignatureDictionary(name);
		assertEquals("Razon|Bilbao|a@b.eus", sig.getAsString(PdfName.REASON) + "|" + sig.getAsString(PdfName.LOCATION) + "|"
				+ sig.getAsString(PdfName.CONTACTINFO));
		// The CMS in /Contents must carry the policy attribute that ades-add-policy asked for.
		SignerInformation si = (SignerInformation) new CMSSignedData(sig.getAsString(PdfName.CONTENTS).getOriginalBytes())
				.getSignerInfos().getSigners().iterator().next();
		assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId), "policy");
		// ISO-8859-1 keeps one char per byte, so PDF names can be searched in the raw file.
		String raw = new String(pdf, "ISO-8859-1");
		assertTrue(raw.contains("/Subtype/Image") && raw.contains("/BaseFont/Courier"), "image and font");
		StringBuilder streams = new StringBuilder();
		PdfReader r = new PdfReader(pdf);
		// Object 0 is always free, so the loop starts at 1; getStreamBytes decodes each stream, so
		// the text operators of the appearance become readable.
		for (int i = 1; i < r.getXrefSize(); i++) {
			if (r.getPdfObject(i) instanceof PRStream) streams.append(new String(PdfReader.getStreamBytes((PRStream) r.getPdfObject(i)), "ISO-8859-1"));
		}
		// The name, "Bilbao" with the current year, and the font size operator " 9 Tf" must all
		// appear in the appearance text.
		assertTrue(streams.indexOf("(Firmante Test)") >= 0 && streams.indexOf("(Bilbao " + year + ")") >= 0 && streams.indexOf(" 9 Tf") >= 0, "layer 2 text");
	}
}
