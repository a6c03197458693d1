/*
 * Base of the signing tests: it makes a test CA and a signing certificate once per JVM, stores
 * both as PKCS#12 files in a temporary folder, and starts a new Server for each test class with
 * that CA as issuer. Helpers build transaction JSON (in, q, tx, sign), run it in this JVM through
 * IdazkiDesktopManager.executeAction against that server, then check results with real
 * verification (cms, xmlVerify, pdfVerify). Dialog answers are cleared before each test.
 */
package com.belvadex.desktop.protocol.services;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.*;
import org.w3c.dom.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.pdf.*;

import belvadex.lib.Parameter;
import support.*;

/**
 * The base of the signing job tests: a CA, a signing certificate in a PKCS#12, a stand-in server s for
 * each test class, dialogs reset before each test; transactions run through executeAction, verifiers.
 */
abstract class SignFixture {
	/**
	 * The same password protects both keystores and goes into the transaction as pkcs12passwd.
	 */
	static final String PW = "1234";
	static X509Certificate ca, cert;
	static Path dir, p12, caP12;
	static Server s;

	@BeforeAll
	static void start() throws Exception {
		// The static fields are shared by every subclass, so keys and certificates are made only
		// by the first class to start; later classes reuse the files.
		if (p12 == null) {
			KeyPair caKp = Certs.keyPair(), kp = Certs.keyPair();
			ca = Certs.ca("Test CA", caKp);
			// The signing certificate is issued by "CN=Test CA" for "CN=Firmante Test", the name
			// the dialog and PDF tests look for.
			cert = Certs.cert("CN=Test CA", caKp, "CN=Firmante Test", kp, null, -1, 30, Certs.SIGNING, false);
			dir = Files.createTempDirectory("signjobs");
			p12 = dir.resolve("firmante.p12");
			// The signer's keystore holds its private key with the chain of cert and ca.
			Certs.store(Certs.p12("firmante", kp.getPrivate(), PW, cert, ca), PW, p12);
			Certs.store(Certs.p12("ca", caKp.getPrivate(), PW, ca), PW, caP12 = dir.resolve("ca.p12"));
		}
		// A new Server per class, given the CA keystore as its issuers.
		s = new Server("--issuers", caP12.toString(), "--issuers-password", PW);
	}

	@AfterAll
	static void stop() {
		s.close();
	}

	@BeforeEach
	void reset() {
		// Clears answers and recorded dialogs so one test's leftovers cannot answer another's
		// windows.
		Dialogs.reset();
	}

	/** An input of the transaction JSON. */
	static String in(String inType, String inContent, String outType, String outContent, String inputConfig) {
		// inputConfig is inserted raw between braces, so it must be JSON members without braces of
		// their own; null contents become JSON null through q.
		return "{\"inType\":\"" + inType + "\",\"inContent\":" + q(inContent) + ",\"outType\":\"" + outType
				+ "\",\"outContent\":" + q(outContent) + ",\"inputConfig\":{" + (inputConfig == null ? "" : inputConfig)
				+ "}}";
	}

	static String q(String s) {
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled; a path C:\t becomes "C:\\t".
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The transaction JSON: the PKCS#12, TSA and OCSP of s; dlgsign-show=0 and level bes unless config says. */
	static String tx(Server s, String method, String actionConfig, String config, String... inputs) {
		// The defaults dlgsign-show 0 and level bes are added only when config lacks those keys;
		// config goes in right after them, so it must be empty or start with a comma.
		StringBuilder sb = new StringBuilder("{\"configuration\":{\"actionMethod\":\"" + method
				+ "\",\"useKeyStorePKCS12\":\"true\",\"pkcs12file\":" + q(p12.toString()) + ",\"pkcs12passwd\":\"" + PW
				+ "\",\"timestamp-url\":\"" + s.base + "/tsa\",\"va-universal-ocsp-url\":\"" + s.base + "/ocsp\""
				+ (config.contains("dlgsign-show") ? "" : ",\"dlgsign-show\":\"0\"")
				+ (config.contains("signSetAdESLevel") ? "" : ",\"signSetAdESLevel\":\"bes\"") + config
				+ "},\"actionConfiguration\":{" + actionConfig + "},\"inputs\":{");
		for (int i = 0; i < inputs.length; i++) {
			// Inputs are keyed "0", "1", … in the order given, the same indexes result and the
			// uploads use.
			sb.append(i > 0 ? "," : "").append('"').append(i).append("\":").append(inputs[i]);
		}
		return sb.append("}}").toString();
	}

	static String sign(Server s, String signType, String config, String... inputs) {
		return tx(s, "sign", "\"signType\":\"" + signType + "\"", config, inputs);
	}

	/** Runs the transaction as the program does (documents of url inputs uploaded first), reads it back. */
	static JsonNode run(Server s, String json, byte[]... uploads) throws Exception {
		// Clearing Parameter first keeps settings from an earlier transaction out of this one.
		Parameter.clean();
		String token = s.create(json);
		for (int i = 0; i < uploads.length; i++) {
			// Uploads line up with input indexes; a null leaves that input without a document.
			if (uploads[i] != null) s.upload(token, i, uploads[i]);
		}
		// The windows are checked after executeAction returns, so each dialog and progress window
		// of the job must be closed by then.
		new IdazkiDesktopManager(s.base, token).executeAction();
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			assertFalse(w.isShowing(), "still showing: " + w);
		}
		return s.get(token);
	}

	/** The result posted for input i, decoded. */
	static byte[] result(JsonNode t, int i) {
		JsonNode sig = t.path("signatureList").path(String.valueOf(i)).path("signature");
		assertFalse(sig.isMissingNode(), "no result " + i + " in " + t);
		// The MIME decoder accepts Base64 with line breaks.
		return Base64.getMimeDecoder().decode(sig.asText());
	}

	/** Verifies every signer of a CMS (detached: with data); returns it. */
	static CMSSignedData cms(byte[] cms, byte[] data, int signers) throws Exception {
		// A detached signature can only be verified when given the data it signs.
		CMSSignedData sd = data == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(data), cms);
		Collection<?> all = sd.getSignerInfos().getSigners();
		assertEquals(signers, all.size());
		for (Object o : all) {
			SignerInformation si = (SignerInformation) o;
			// Each signer is checked against the first certificate in the CMS that matches its
			// signer id, using the BC provider.
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h)));
		}
		return sd;
	}

	static Document xml(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** Validates every ds:Signature of the document with the JDK (references to urn: are checked by the caller). */
	static Document xmlVerify(byte[] xml, int signatures) throws Exception {
		Document doc = xml(xml);
		NodeList all = doc.getElementsByTagName("*");
		// DOM does not know which attributes are IDs without a schema, so every Id is marked to
		// let "#id" references resolve.
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id")) e.setIdAttribute("Id", true);
		}
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(signatures, sigs.getLength());
		for (int i = 0; i < sigs.getLength(); i++) {
			// All signatures are checked with the one test certificate's key, since the same
			// signer makes them all.
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sigs.item(i));
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			assertTrue(sig.getSignatureValue().validate(ctx), "signature value " + i);
			for (Object r : sig.getSignedInfo().getReferences()) {
				// References to urn: cannot be resolved by the JDK and are left to the caller.
				if (!((Reference) r).getURI().startsWith("urn:")) assertTrue(((Reference) r).validate(ctx), ((Reference) r).getURI());
			}
		}
		return doc;
	}

	/** Verifies every signature of a PDF with iText; returns the reader. */
	static AcroFields pdfVerify(byte[] pdf, int signatures) throws Exception {
		AcroFields af = new PdfReader(pdf).getAcroFields();
		assertEquals(signatures, af.getSignatureNames().size());
		for (String name : af.getSignatureNames()) {
			// A lone signature must cover the whole file; with several, only the last can.
			assertTrue(af.signatureCoversWholeDocument(name) || signatures > 1);
			assertTrue(af.verifySignature(name).verify(), name);
		}
		return af;
	}

	/** A PDF of the given pages made with iText. */
	static byte[] newPdf(int pages) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		com.itextpdf.text.Document d = new com.itextpdf.text.Document();
		PdfWriter.getInstance(d, bos);
		d.open();
		for (int i = 0; i < pages; i++) {
			// iText ignores newPage on a page that is still empty, so the loop makes exactly pages
			// pages, each with "Pagina n".
			d.newPage();
			d.add(new com.itextpdf.text.Paragraph("Pagina " + (i + 1)));
		}
		d.close();
		return bos.toByteArray();
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}
}
