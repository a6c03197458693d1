package belvadex.lib.crypto;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Firmas XML Advanced Electronic Signatures (XAdES 1.3.2) sobre la API XML
 * Digital Signature del JDK (javax.xml.crypto.dsig).
 * 
 * Los niveles son los de AdES (ver HiAPI.signSetAdESLevel) y se tratan como en
 * CAdES: 0 firma XML simple; 1 (BES) SignedProperties con SigningTime y
 * SigningCertificate y, con ades-add-policy, la SignaturePolicyIdentifier
 * (EPES); 2 (T) ademas un SignatureTimeStamp RFC3161; 3 (C) ademas las
 * referencias a los certificados y a la respuesta OCSP del firmante.
 */
public class XAdES extends AdES {
	public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	// tipo de la referencia de una contrafirma
	public static final String TYPE_COUNTERSIGNED_SIGNATURE = "http://uri.etsi.org/01903#CountersignedSignature";

	// politica de firma de Facturae 3.1
	public static final String FACTURAE_POLICY_ID = "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf";
	/**
	 * This value is written verbatim into SigPolicyHash. signFacturae declares it with the SHA-1
	 * algorithm.
	 */
	public static final String FACTURAE_POLICY_HASH = "Ohixl6upD6av8N7pEvDABhEL6hM=";

	private final XMLSignatureFactory m_fac = XMLSignatureFactory.getInstance("DOM");

	/**
	 * Datos de una firma en preparacion
	 */
	private class Firma {
		// documento y nodo donde se inserta la firma (como ultimo hijo)
		Document doc;
		Node parent;
		// nivel AdES de la firma
		int level = getAdESLevel();
		// referencias a los datos, objetos ds:Object y elementos con Id
		List<Reference> refs = new ArrayList<Reference>();
		List<XMLObject> objects = new ArrayList<XMLObject>();
		List<Element> ids = new ArrayList<Element>();
		// politica (identificador, descripcion, hash, algoritmo, uri) y rol
		String[] policy;
		String role = Parameter.getValue("signature-signerrole");
		// tipo MIME de los datos firmados (DataObjectFormat) o null
		String mimeType;
		// algoritmos; la canonicalizacion segun signature-canonizexmlwithcomments
		String hashAlgo = Parameter.getValue("signature-hashalgo");
		DigestMethod dm;
		/**
		 * This field is not final, so signXAdESEnvelopedSelectNode can override it with a
		 * caller-given method.
		 */
		String c14n = Parameter.isOn("signature-canonizexmlwithcomments")
				? CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS
				: CanonicalizationMethod.INCLUSIVE;

		Firma(Node parent) throws Exception {
			this.parent = parent;
			// When the parent is a fresh Document, the signature becomes its root element.
			this.doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
			// digestURI returns null for an unsupported signature-hashalgo, and newDigestMethod
			// then fails, so the signature fails here.
			this.dm = m_fac.newDigestMethod(digestURI(hashAlgo), null);
		}

		// agregar una referencia a los datos
		void addRef(String uri, String type, Transform... transforms) throws Exception {
			// Every data reference gets an Id, so DataObjectFormat/@ObjectReference can point at
			// it.
			refs.add(m_fac.newReference(uri, dm, Arrays.asList(transforms), type, newId("Reference")));
		}
	}

	/**
	 * firma XAdES detached de unos datos: la referencia
	 * signature-dettached-ref-uri lleva el hash de los datos
	 * 
	 * @param data
	 *            datos a firmar
	 * @param x
	 *            reservado, HiAPI pasa null
	 * @return la firma XML
	 */
	public byte[] signDettached(byte[] data, Object x) throws i18nE {
		// The data is hashed with the same signature-hashalgo that Firma uses for the reference's
		// DigestMethod, so the two always agree.
		return run("signDettached", () -> signHashDettached(MessageDigest.getInstance(
				Parameter.getValue("signature-hashalgo")).digest(data), x));
	}

	/**
	 * firma XAdES detached de un hash (calculado con signature-hashalgo)
	 * 
	 * @param hash
	 *            hash de los datos a firmar
	 * @param x
	 *            reservado, HiAPI pasa null
	 * @return la firma XML
	 */
	public byte[] signHashDettached(byte[] hash, Object x) throws i18nE {
		return run("signHashDettached", () -> {
			Firma f = new Firma(builder().newDocument());

			// referencia externa con el hash ya calculado
			String type = Parameter.getValue("signature-dettached-ref-type");
			// Passing the digest value makes the reference keep this hash without dereferencing
			// the URI, so no transforms are applied.
			f.refs.add(m_fac.newReference(Parameter.getValue("signature-dettached-ref-uri"), f.dm,
					null, isEmpty(type) ? null : type, newId("Reference"), hash));
			f.mimeType = "application/octet-stream";

			return serialize(sign(f));
		});
	}

	/**
	 * firma XAdES enveloping: los datos van en un ds:Object de la firma
	 * 
	 * @param data
	 *            datos a firmar
	 * @param dataIsXML
	 *            true para incluir los datos como XML, false para incluirlos
	 *            en base64
	 * @param x
	 *            reservado, HiAPI pasa null
	 * @return la firma XML
	 */
	public byte[] signEnveloping(byte[] data, boolean dataIsXML, Object x) throws i18nE {
		return run("signEnveloping", () -> {
			Firma f = new Firma(builder().newDocument());
			String objectId = newId("Object");

			Node content;
			Transform transform;
			if (dataIsXML) {
				// el XML dentro del objeto, canonicalizado
				content = f.doc.importNode(parse(data).getDocumentElement(), true);
				transform = transform(f.c14n);
				f.mimeType = "text/xml";
			} else {
				// los datos en base64, el hash es el de los datos originales
				content = f.doc.createTextNode(
						Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(data));
				transform = transform(Transform.BASE64);
				f.mimeType = "application/octet-stream";
			}
			f.objects.add(m_fac.newXMLObject(Collections.singletonList(new DOMStructure(content)),
					objectId, f.mimeType, dataIsXML ? null : Transform.BASE64));
			f.addRef("#" + objectId, null, transform);

			return serialize(sign(f));
		});
	}

	/**
	 * agregar una firma enveloped mas a un documento XML, junto a las que ya
	 * tiene. La referencia excluye todas las ds:Signature del documento, para
	 * que las firmas posteriores no invaliden esta.
	 * 
	 * @param xml
	 *            documento XML
	 * @param x
	 *            reservado, HiAPI pasa null
	 * @return el documento con la nueva firma
	 */
	public byte[] cosignEnveloped(byte[] xml, Object x) throws i18nE {
		return run("cosignEnveloped", () -> {
			Firma f = new Firma(parse(xml).getDocumentElement());
			// URI "" is the whole document without comments. The XPath drops every ds:Signature,
			// including those added later, so cosignatures do not break each other.
			f.addRef("", null, m_fac.newTransform(Transform.XPATH,
					new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)",
							Collections.singletonMap("ds", XMLSignature.XMLNS))),
					transform(f.c14n));
			f.mimeType = "text/xml";

			return serialize(sign(f));
		});
	}

	/**
	 * contrafirmar la primera firma de un documento XAdES enveloping: una
	 * xades:CounterSignature sobre su ds:SignatureValue, en sus propiedades no
	 * firmadas
	 * 
	 * @param xml
	 *            documento con la firma
	 * @param x
	 *            reservado, HiAPI pasa null
	 * @return el documento con la contrafirma
	 */
	public byte[] countersignEnveloping(byte[] xml, Object x) throws i18nE {
		return run("countersignEnveloping", () -> {
			Document doc = parse(xml);
			Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature")
					.item(0);
			if (signature == null) {
				throw new Exception("no ds:Signature to countersign");
			}

			// el valor de firma contrafirmado necesita un Id
			Element signatureValue = child(signature, XMLSignature.XMLNS, "SignatureValue");
			// getAttribute returns "" when the attribute is absent, hence the isEmpty test.
			String signatureValueId = signatureValue.getAttribute("Id");
			if (isEmpty(signatureValueId)) {
				signatureValueId = newId("SignatureValue");
				// An attribute set this way is not an ID type, so the element is also added to
				// f.ids for the sign context to resolve the reference.
				signatureValue.setAttributeNS(null, "Id", signatureValueId);
			}

			// la contrafirma va en las propiedades no firmadas de la firma
			Firma f = new Firma(append(unsignedSignatureProperties(signature), "CounterSignature"));
			f.addRef("#" + signatureValueId, TYPE_COUNTERSIGNED_SIGNATURE, transform(f.c14n));
			f.ids.add(signatureValue);

			return serialize(sign(f));
		});
	}

	/**
	 * firma enveloped XAdES-EPES de una factura Facturae, con la politica de
	 * firma Facturae 3.1
	 * 
	 * @param xml
	 *            factura
	 * @return la factura firmada
	 */
	public byte[] signFacturae(byte[] xml) throws i18nE {
		return run("signFacturae", () -> {
			Firma f = new Firma(parse(xml).getDocumentElement());

			// al menos EPES, sea cual sea el nivel; el rol por defecto es emisor
			f.level = Math.max(f.level, 1);
			// The order is identifier, description, hash, hash algorithm and qualifier URI, as
			// createQualifyingProperties reads it. A null URI omits SigPolicyQualifiers.
			f.policy = new String[] { FACTURAE_POLICY_ID, "Pol\u00edtica de Firma FacturaE v3.1",
					FACTURAE_POLICY_HASH, "SHA-1", null };
			if (isEmpty(f.role)) {
				f.role = "emisor";
			}
			f.addRef("", null, transform(Transform.ENVELOPED));
			f.mimeType = "text/xml";

			return serialize(sign(f));
		});
	}

	/**
	 * firma enveloped de unos nodos de un documento
	 * 
	 * @param documentXML
	 *            documento XML
	 * @param nodesToSign
	 *            nombres de los nodos a firmar (vacio: el documento)
	 * @param nodeToInsert
	 *            nombre del nodo donde insertar la firma (vacio: la raiz)
	 * @param canonicalizationMethod
	 *            URI del metodo de canonicalizacion (vacio: el de
	 *            signature-canonizexmlwithcomments)
	 * @param encoding
	 *            codificacion del documento devuelto (vacio: UTF-8)
	 * @return el documento firmado
	 */
	public String signXAdESEnvelopedSelectNode(String documentXML, String[] nodesToSign,
			String nodeToInsert, String canonicalizationMethod, String encoding) throws i18nE {
		return run("signXAdESEnvelopedSelectNode", () -> {
			Document doc = builder().parse(new InputSource(new StringReader(documentXML)));
			Firma f = new Firma(findElement(doc, nodeToInsert));
			if (!isEmpty(canonicalizationMethod)) {
				f.c14n = canonicalizationMethod;
			}
			f.mimeType = "text/xml";

			// sin nodos: el documento
			for (String name : nodesToSign.length == 0 ? new String[] {""} : nodesToSign) {
				Element node = findElement(doc, name);
				// The attribute name is checked as "ID", then "id". If neither is present, "Id" is
				// used, and its empty value leads to the XPath branch.
				String idName = node.hasAttribute("ID") ? "ID" : node.hasAttribute("id") ? "id" : "Id";
				String id = node.getAttribute(idName);
				String uri = "";
				List<Transform> transforms = new ArrayList<Transform>();
				if (node == doc.getDocumentElement()) {
					// todo el documento
				} else if (!isEmpty(id)) {
					// el nodo por su Id
					uri = "#" + id;
					// Declaring the attribute as a DOM ID lets "#id" resolve during signing.
					node.setIdAttributeNS(null, idName, true);
				} else {
					// el nodo sin Id: filtro XPath sobre el documento
					String expr = "(//*[local-name()='" + name + "' or name()='" + name + "'])[1]";
					transforms.add(m_fac.newTransform(Transform.XPATH2,
							new XPathFilter2ParameterSpec(Collections.singletonList(
									new XPathType(expr, XPathType.Filter.INTERSECT)))));
				}
				// The enveloped transform removes the new signature when it lies inside the signed
				// node. It must come before canonicalization.
				transforms.add(transform(Transform.ENVELOPED));
				transforms.add(transform(f.c14n));
				f.addRef(uri, null, transforms.toArray(new Transform[0]));
			}
			// The signature is inserted in place, so doc already holds it and the return value is
			// not needed.
			sign(f);

			StringWriter sw = new StringWriter();
			// The encoding only sets the output property and the XML declaration. The result is
			// still a Java String.
			transformer(isEmpty(encoding) ? "UTF-8" : encoding).transform(new DOMSource(doc),
					new StreamResult(sw));
			return sw.toString();
		});
	}

	/**
	 * obtener los certificados de los firmantes de un documento XML
	 * 
	 * @param data
	 *            documento XML firmado
	 * @return la informacion de las firmas
	 */
	public ObjectSignatureInformation getSignatureInfo(byte[] data) throws Exception {
		ObjectSignatureInformation osi = new ObjectSignatureInformation();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// todas las firmas, contrafirmas incluidas
		NodeList signatures = parse(data).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++) {
			Element keyInfo = child((Element) signatures.item(i), XMLSignature.XMLNS, "KeyInfo");
			if (keyInfo == null) {
				continue;
			}
			// el primer certificado es el del firmante
			Node cert = keyInfo.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
			if (cert != null) {
				// The MIME decoder ignores the line breaks commonly found in base64 certificate
				// text.
				byte[] der = Base64.getMimeDecoder().decode(cert.getTextContent());
				// Without an alias or store, these CertKeys have no private key and an empty
				// chain.
				osi.add(new CertKey((X509Certificate) cf.generateCertificate(
						new ByteArrayInputStream(der)), null, null));
			}
		}
		return osi;
	}

	/**
	 * crear la referencia XML para un Manifest
	 * 
	 * @param refUri
	 *            URI de la referencia
	 * @param digestMethod
	 *            algoritmo de hash (SHA-256...) o su URI
	 * @param digest
	 *            valor del hash en base64
	 * @return el ds:Reference en XML
	 */
	public static String createManifest(String refUri, String digestMethod, String digest) {
		// An unknown algorithm name is written as given, on the assumption that it is already a
		// URI.
		String algorithm = digestURI(digestMethod);
		return "<ds:Reference xmlns:ds=\"" + XMLSignature.XMLNS + "\" URI=\"" + escape(refUri)
				+ "\"><ds:DigestMethod Algorithm=\""
				+ escape(algorithm != null ? algorithm : digestMethod)
				+ "\"/><ds:DigestValue>" + escape(digest) + "</ds:DigestValue></ds:Reference>";
	}

	/**
	 * ejecutar una firma: los errores que no son ya i18nE se trazan y se
	 * devuelven como ERR_CANNOTCREATESIGNATURE
	 */
	private static <T> T run(String method, Callable<T> firma) throws i18nE {
		try {
			return firma.call();
		} catch (i18nE e) {
			throw e;
		} catch (Exception e) {
			Tracer.trace("XAdES::" + method, e);
			throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), e);
		}
	}

	/**
	 * hacer la firma: propiedades XAdES del nivel, firma XML y propiedades no
	 * firmadas
	 * 
	 * @return el documento firmado
	 */
	private Document sign(Firma f) throws Exception {
		CertKey signingCert = getSigningCert();
		X509Certificate cert = signingCert.cert;
		PrivateKey privateKey = signingCert.getPrivateKey();

		String signatureId = newId("Signature");
		String keyInfoId = newId("KeyInfo");
		// DataObjectFormat solo de las referencias a los datos
		List<Reference> refs = new ArrayList<Reference>(f.refs);

		// proteger el KeyInfo
		if (Parameter.isOn("signature-protectkeyinfo")) {
			// This reference resolves to the KeyInfo created below with the same Id, inside this
			// same signature.
			refs.add(m_fac.newReference("#" + keyInfoId, f.dm));
		}

		// propiedades XAdES
		Element qualifyingProperties = null;
		if (f.level > 0) {
			// A policy already set, as by signFacturae, is never replaced by the configured one.
			if (f.policy == null && Parameter.isOn("ades-add-policy")) {
				f.policy = new String[] {
						Parameter.getValue("xades-signature-policy-id-identifier"),
						Parameter.getValue("xades-signature-policy-id-description"),
						Parameter.getValue("xades-signature-policy-hash"),
						Parameter.getValue("xades-signature-policy-hashalgo"),
						Parameter.getValue("xades-signature-policy-qualifier-uri") };
				// Only the description and the qualifier URI are optional.
				if (isEmpty(f.policy[0])) {
					throw new Exception("xades-signature-policy-id-identifier is null");
				} else if (isEmpty(f.policy[2])) {
					throw new Exception("xades-signature-policy-hash is null");
				} else if (isEmpty(f.policy[3])) {
					throw new Exception("xades-signature-policy-hashalgo is null");
				}
			}
			qualifyingProperties = createQualifyingProperties(f, signatureId, cert);
			Element signedProperties = child(qualifyingProperties, XADES_NS, "SignedProperties");
			f.ids.add(signedProperties);
			// This type URI marks the reference as covering the signed properties.
			refs.add(m_fac.newReference("#" + signedProperties.getAttribute("Id"), f.dm,
					Collections.singletonList(transform(f.c14n)),
					"http://uri.etsi.org/01903#SignedProperties", null));
			// The same element later receives the UnsignedProperties. They are outside the signed
			// reference, so adding them after signing keeps the signature valid.
			f.objects.add(m_fac.newXMLObject(Collections.singletonList(
					new DOMStructure(qualifyingProperties)), null, null, null));
		}

		SignedInfo signedInfo = m_fac.newSignedInfo(
				m_fac.newCanonicalizationMethod(f.c14n, (C14NMethodParameterSpec) null),
				m_fac.newSignatureMethod(signatureURI(cert, f.hashAlgo), null), refs);

		// el certificado de firma y su cadena
		List<Object> certificates = new ArrayList<Object>();
		certificates.add(cert);
		// A missing chain does not stop signing. KeyInfo then holds only the signer certificate.
		try {
			certificates.addAll(caCertificates(signingCert));
		} catch (Exception e) {
			Tracer.trace("XAdES::sign::no certification chain", e);
		}
		KeyInfoFactory kif = m_fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(certificates)),
				keyInfoId);

		XMLSignature signature = m_fac.newXMLSignature(signedInfo, keyInfo, f.objects, signatureId,
				newId("SignatureValue"));

		DOMSignContext ctx = new DOMSignContext(privateKey, f.parent);
		// appendDs writes "ds:" prefixes, so the signature must use that same prefix.
		ctx.setDefaultNamespacePrefix("ds");
		for (Element e : f.ids) {
			// Elements built or parsed without a schema have no ID attributes, so their Ids must
			// be registered for the "#" references to resolve.
			ctx.setIdAttributeNS(e, null, "Id");
		}

		// el proveedor del almacen del certificado
		Provider provider = Security.getProvider(getSigningCertProvider(signingCert.alias));
		if (provider != null) {
			// This property is specific to the JDK's built-in XML signature implementation. The
			// store's provider is used only if it is installed.
			ctx.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
		}

		signature.sign(ctx);

		// propiedades no firmadas; la firma es el ultimo hijo de f.parent
		if (f.level > 1) {
			Element usp = append(append(qualifyingProperties, "UnsignedProperties"),
					"UnsignedSignatureProperties");
			addSignatureTimeStamp(usp, child((Element) f.parent.getLastChild(), XMLSignature.XMLNS,
					"SignatureValue"), f.c14n);
			// Level 3 is nested inside level > 1, so a C signature also gets the timestamp.
			if (f.level == 3) {
				addCompleteReferences(usp, f.hashAlgo);
			}
		}
		return f.doc;
	}

	/**
	 * crear xades:QualifyingProperties con las SignedProperties del nivel
	 */
	private Element createQualifyingProperties(Firma f, String signatureId, X509Certificate cert)
			throws Exception {
		Element qp = newQualifyingProperties(f.doc, signatureId);

		Element sp = append(qp, "SignedProperties");
		sp.setAttributeNS(null, "Id", newId("SignedProperties"));

		// hora de firma y certificado de firma
		Element ssp = append(sp, "SignedSignatureProperties");
		// SigningTime comes from the local clock, in UTC with whole seconds.
		append(ssp, "SigningTime").setTextContent(xmlTime(new Date()));
		addCertID(append(append(ssp, "SigningCertificate"), "Cert"), cert, f.hashAlgo);

		// politica de firma
		if (f.policy != null) {
			Element spi = append(append(ssp, "SignaturePolicyIdentifier"), "SignaturePolicyId");
			Element id = append(spi, "SigPolicyId");
			append(id, "Identifier").setTextContent(f.policy[0]);
			if (!isEmpty(f.policy[1])) {
				append(id, "Description").setTextContent(f.policy[1]);
			}
			Element hash = append(spi, "SigPolicyHash");
			appendDs(hash, "DigestMethod").setAttributeNS(null, "Algorithm", digestURI(f.policy[3]));
			appendDs(hash, "DigestValue").setTextContent(f.policy[2]);
			if (!isEmpty(f.policy[4])) {
				append(append(append(spi, "SigPolicyQualifiers"), "SigPolicyQualifier"), "SPURI")
						.setTextContent(f.policy[4]);
			}
		}

		// rol del firmante
		if (!isEmpty(f.role)) {
			append(append(append(ssp, "SignerRole"), "ClaimedRoles"), "ClaimedRole")
					.setTextContent(f.role);
		}

		// formato de los datos firmados
		if (f.mimeType != null) {
			Element sdop = append(sp, "SignedDataObjectProperties");
			// Only f.refs is read, so the KeyInfo and SignedProperties references get no
			// DataObjectFormat.
			for (Reference r : f.refs) {
				Element dof = append(sdop, "DataObjectFormat");
				dof.setAttributeNS(null, "ObjectReference", "#" + r.getId());
				append(dof, "MimeType").setTextContent(f.mimeType);
			}
		}
		return qp;
	}

	/**
	 * xades:QualifyingProperties vacias de la firma signatureId
	 */
	private static Element newQualifyingProperties(Document doc, String signatureId) {
		Element qp = doc.createElementNS(XADES_NS, "xades:QualifyingProperties");
		// The explicit xmlns:xades attribute makes the prefix declared when serialized, even
		// outside any parent that declares it.
		qp.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES_NS);
		qp.setAttributeNS(null, "Target", "#" + signatureId);
		return qp;
	}

	/**
	 * SignatureTimeStamp sobre el ds:SignatureValue canonicalizado
	 */
	private void addSignatureTimeStamp(Element usp, Element signatureValue, String c14n)
			throws Exception {
		// Santuario must be initialised before Canonicalizer.getInstance.
		org.apache.xml.security.Init.init();
		ByteArrayOutputStream c14nValue = new ByteArrayOutputStream();
		Canonicalizer.getInstance(c14n).canonicalizeSubtree(signatureValue, c14nValue);

		// The digest uses the RFC3161 hash algorithm, not signature-hashalgo.
		byte[] hash = MessageDigest.getInstance(RFC3161.getHashAlgo()).digest(c14nValue.toByteArray());
		TimeStampToken token = RFC3161.timestamp(hash);

		Element ts = append(usp, "SignatureTimeStamp");
		ts.setAttributeNS(null, "Id", newId("SignatureTimeStamp"));
		appendDs(ts, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", c14n);
		append(ts, "EncapsulatedTimeStamp").setTextContent(
				Base64.getEncoder().encodeToString(token.getEncoded()));
	}

	/**
	 * CompleteCertificateRefs y CompleteRevocationRefs, como el nivel C de
	 * CAdES: la cadena del certificado y la respuesta OCSP del firmante
	 */
	private void addCompleteReferences(Element usp, String hashAlgo) throws Exception {
		CertKey signingCert = getSigningCert();

		// certificados de las CA; un certificado autofirmado es su propia CA
		List<X509Certificate> chain = caCertificates(signingCert);
		// With no CA certificates, the signer certificate itself is referenced, so CertRefs is
		// never empty.
		if (chain.isEmpty()) {
			chain.add(signingCert.cert);
		}
		Element certRefs = append(append(usp, "CompleteCertificateRefs"), "CertRefs");
		for (X509Certificate c : chain) {
			Tracer.trace("XAdES_C_AddedCertificate=" + c.getSubjectX500Principal().getName());
			addCertID(append(certRefs, "Cert"), c, hashAlgo);
		}

		// respuesta OCSP
		OCSPResp ocspResponse = signingCert.getOCSPResp();
		if (ocspResponse == null) {
			throw new Exception("no OCSP response for the signing certificate");
		}
		BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();
		Element ocspRef = append(append(append(usp, "CompleteRevocationRefs"), "OCSPRefs"),
				"OCSPRef");
		Element ocspId = append(ocspRef, "OCSPIdentifier");
		Element responderId = append(ocspId, "ResponderID");
		ResponderID rid = brep.getResponderId().toASN1Object();
		// ResponderID is a CHOICE, so exactly one of byName and byKey is present.
		if (rid.getName() != null) {
			append(responderId, "ByName").setTextContent(
					new X500Principal(rid.getName().getEncoded()).getName());
		} else {
			append(responderId, "ByKey").setTextContent(
					Base64.getEncoder().encodeToString(rid.getKeyHash()));
		}
		append(ocspId, "ProducedAt").setTextContent(xmlTime(brep.getProducedAt()));
		// The digest covers the whole encoded OCSPResponse, not just the BasicOCSPResponse.
		addDigest(append(ocspRef, "DigestAlgAndValue"), ocspResponse.getEncoded(), hashAlgo);
		Tracer.trace("XAdES_C_AddedOCSP=" + brep.getProducedAt());
	}

	/**
	 * certificados de las CA de la cadena del certificado
	 */
	private static List<X509Certificate> caCertificates(CertKey ck) throws Exception {
		List<X509Certificate> cas = new ArrayList<X509Certificate>();
		for (Certificate c : ck.getCertificationChain()) {
			// The signer is excluded in case the chain includes it.
			if (!ck.cert.equals(c)) {
				cas.add((X509Certificate) c);
			}
		}
		return cas;
	}

	/**
	 * CertDigest e IssuerSerial de un certificado
	 */
	private static void addCertID(Element cert, X509Certificate c, String hashAlgo)
			throws Exception {
		addDigest(append(cert, "CertDigest"), c.getEncoded(), hashAlgo);
		Element issuerSerial = append(cert, "IssuerSerial");
		appendDs(issuerSerial, "X509IssuerName").setTextContent(
				c.getIssuerX500Principal().getName(X500Principal.RFC2253));
		// The serial is written in decimal, as xsd:integer expects, unlike the hex serial in
		// CertKey.
		appendDs(issuerSerial, "X509SerialNumber").setTextContent(c.getSerialNumber().toString());
	}

	private static void addDigest(Element e, byte[] data, String hashAlgo) throws Exception {
		appendDs(e, "DigestMethod").setAttributeNS(null, "Algorithm", digestURI(hashAlgo));
		// hashAlgo is a JCA name such as "SHA-256", used both for the MessageDigest and, through
		// digestURI, for the Algorithm URI.
		appendDs(e, "DigestValue").setTextContent(Base64.getEncoder().encodeToString(
				MessageDigest.getInstance(hashAlgo).digest(data)));
	}

	/**
	 * xades:UnsignedSignatureProperties de una firma existente, creandolas si
	 * no estan
	 */
	private Element unsignedSignatureProperties(Element signature) {
		Element qp = null;
		for (Node n = signature.getFirstChild(); n != null && qp == null; n = n.getNextSibling()) {
			// ds:Object is matched by local name only. The first one holding QualifyingProperties
			// wins.
			if (n instanceof Element && "Object".equals(n.getLocalName())) {
				qp = child((Element) n, null, "QualifyingProperties");
			}
		}

		// firma sin propiedades XAdES: se agregan en un ds:Object nuevo
		if (qp == null) {
			String signatureId = signature.getAttribute("Id");
			if (isEmpty(signatureId)) {
				signatureId = newId("Signature");
				signature.setAttributeNS(null, "Id", signatureId);
			}
			qp = newQualifyingProperties(signature.getOwnerDocument(), signatureId);
			append(signature, "Object").appendChild(qp);
		}

		// The existing element's namespace is reused, so a signature from another XAdES namespace
		// gets matching children.
		Element up = child(qp, qp.getNamespaceURI(), "UnsignedProperties");
		if (up == null) {
			up = append(qp, "UnsignedProperties");
		}
		Element usp = child(up, qp.getNamespaceURI(), "UnsignedSignatureProperties");
		if (usp == null) {
			// la primera de las propiedades no firmadas
			usp = (Element) up.insertBefore(create(up, "UnsignedSignatureProperties"),
					up.getFirstChild());
		}
		return usp;
	}

	/**
	 * primer elemento con ese nombre (local o cualificado); la raiz si no hay
	 * nombre
	 */
	private static Element findElement(Document doc, String name) throws Exception {
		if (isEmpty(name)) {
			return doc.getDocumentElement();
		}
		// "*" lists every element in document order, so the first match is the earliest in the
		// document.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Node n = all.item(i);
			if (name.equals(n.getLocalName()) || name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		throw new Exception("node " + name + " not found");
	}

	/**
	 * primer hijo con ese nombre local (y espacio de nombres, si no es null)
	 */
	private static Element child(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())
					&& (ns == null || ns.equals(n.getNamespaceURI()))) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * agregar un hijo en el espacio de nombres y con el prefijo del padre
	 */
	private static Element append(Element parent, String localName) {
		return (Element) parent.appendChild(create(parent, localName));
	}

	private static Element create(Element parent, String localName) {
		// With no parent prefix, the child is unprefixed and takes the default namespace.
		String prefix = parent.getPrefix();
		return parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(),
				isEmpty(prefix) ? localName : prefix + ":" + localName);
	}

	/**
	 * agregar un hijo ds: (dentro de una ds:Signature con prefijo ds)
	 */
	private static Element appendDs(Element parent, String localName) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(
				XMLSignature.XMLNS, "ds:" + localName));
	}

	private Transform transform(String algorithm) throws Exception {
		return m_fac.newTransform(algorithm, (TransformParameterSpec) null);
	}

	/**
	 * URI del algoritmo de hash (SHA-256...), null si no se conoce
	 */
	private static String digestURI(String hashAlgo) {
		// Names are normalised, so "sha-256" and "SHA256" both map to the SHA-256 URI.
		switch (hashAlgo == null ? "" : hashAlgo.toUpperCase().replace("-", "")) {
		case "SHA1":
			return DigestMethod.SHA1;
		case "SHA256":
			return DigestMethod.SHA256;
		case "SHA384":
			return DigestMethod.SHA384;
		case "SHA512":
			return DigestMethod.SHA512;
		default:
			return null;
		}
	}

	/**
	 * URI del algoritmo de firma segun la clave del certificado y el hash
	 */
	private static String signatureURI(X509Certificate cert, String hashAlgo) throws Exception {
		// hashAlgo must not be null. For example, "SHA-256" with an RSA key gives RSA_SHA256. DSA
		// only supports SHA-1 and SHA-256.
		String a = hashAlgo.toUpperCase().replace("-", "");
		String key = cert.getPublicKey().getAlgorithm();
		String[][] uris = {
				{ "RSA", "SHA1", SignatureMethod.RSA_SHA1 },
				{ "RSA", "SHA256", SignatureMethod.RSA_SHA256 },
				{ "RSA", "SHA384", SignatureMethod.RSA_SHA384 },
				{ "RSA", "SHA512", SignatureMethod.RSA_SHA512 },
				{ "EC", "SHA1", SignatureMethod.ECDSA_SHA1 },
				{ "EC", "SHA256", SignatureMethod.ECDSA_SHA256 },
				{ "EC", "SHA384", SignatureMethod.ECDSA_SHA384 },
				{ "EC", "SHA512", SignatureMethod.ECDSA_SHA512 },
				{ "DSA", "SHA1", SignatureMethod.DSA_SHA1 },
				{ "DSA", "SHA256", SignatureMethod.DSA_SHA256 } };
		for (String[] u : uris) {
			if (u[0].equals(key) && u[1].equals(a)) {
				return u[2];
			}
		}
		throw new Exception("unsupported signature algorithm " + hashAlgo + " with " + key);
	}

	/**
	 * xsd:dateTime en UTC, sin fracciones de segundo
	 */
	private static String xmlTime(Date date) {
		// Instant.toString gives ISO-8601 with a trailing "Z".
		return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String newId(String prefix) {
		// A random UUID makes each Id unique within the document, even when several signatures are
		// added.
		return prefix + "-" + UUID.randomUUID().toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Any document with a DOCTYPE is rejected when parsed.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder();
	}

	private static Document parse(byte[] xml) throws Exception {
		return builder().parse(new ByteArrayInputStream(xml));
	}

	private static Transformer transformer(String encoding) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		return t;
	}

	/**
	 * el documento en su codificacion (UTF-8 si no la declara)
	 */
	private static byte[] serialize(Document doc) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Newly created documents have no declared encoding, so they are written as UTF-8. Parsed
		// documents keep their declared encoding.
		transformer(doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8").transform(
				new DOMSource(doc), new StreamResult(bos));
		return bos.toByteArray();
	}
}
