/*
 * Builds, co-signs, countersigns, inspects and verifies CMS SignedData structures with
 * BouncyCastle, adding CAdES signed and unsigned attributes according to getAdESLevel(). Signing
 * methods take the key, certificate, chain and provider from getSigningCert() and
 * getSigningCertProvider(alias). They build a signed-attribute table by chaining the
 * addAttributes* helpers, each returning a new table. After generation they attach a time-stamp
 * and, at level 3, the revocation and certificate reference attributes as unsigned attributes. The
 * verification and dump methods match each SignerInformation to its certificate by issuer and
 * serial number in the structure's own certificate store.
 */
package belvadex.lib.crypto;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.utils.Utils;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.xml.security.utils.Base64;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.selector.X509CertificateHolderSelector;
import org.bouncycastle.cert.selector.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Signature levels are read through getAdESLevel(): above 0 adds the signing-certificate attribute
 * and optionally a policy, above 1 adds a time-stamp, and exactly 3 also adds revocation and
 * certificate references.
 */
public class CAdES extends AdES {
	/**
	 * Wraps a single OCSP response reference in the nested RevocationRefs structure sketched
	 * below, so the result always holds exactly one CrlOcspRef with one OcspResponsesID.
	 */
	private Attribute getAttributeRevocationRefs(OCSPResp ocspResponse) throws Exception {
		BasicOCSPResp brep = (BasicOCSPResp)ocspResponse.getResponseObject();

		/*
		 * RevocationRefs ::= SEQUENCE OF CrlOcspRef
		 * CrlOcspRef ::= SEQUENCE {
		 * 		crlids     [0] CRLListID    OPTIONAL,
		 * 		ocspids    [1] OcspListID   OPTIONAL,
		 * 		otherRev   [2] OtherRevRefs OPTIONAL }
		 * OcspListID ::= SEQUENCE {
		 * 		ocspResponses SEQUENCE OF OcspResponsesID }
		 * OcspResponsesID ::= SEQUENCE {
		 * 		ocspIdentifier OcspIdentifier,
		 * 		ocspRepHash    OtherHash OPTIONAL }
		 * OcspIdentifier ::= SEQUENCE {
		 * 		ocspResponderID ResponderID,
		 * 		producedAt GeneralizedTime }
		 * ResponderID ::= CHOICE {
		 * 		byName  [1] Name,
		 * 		byKey   [2] KeyHash }
		 */
		
		ASN1EncodableVector ocspIdentifier =new ASN1EncodableVector();
		// The OcspIdentifier is the responder ID taken as-is from the basic response plus its
		// producedAt time, re-encoded as GeneralizedTime.
		ocspIdentifier.add(brep.getResponderId().toASN1Object());
		ocspIdentifier.add(new DERGeneralizedTime(brep.getProducedAt()));
		
		ASN1EncodableVector ocspResponsesID =new ASN1EncodableVector();
		ocspResponsesID.add(new DERSequence(ocspIdentifier));
		// The reference hash is SHA-1 over the full encoded OCSPResp, not just the basic response,
		// so the same response bytes must be what a verifier hashes.
		ocspResponsesID.add(new DEROctetString(HASH.hash(ocspResponse.getEncoded(), "SHA-1")));
		
		ASN1EncodableVector ocspListID =new ASN1EncodableVector();
		ocspListID.add(new DERSequence(ocspResponsesID));
	
		// This extra vector supplies the outer SEQUENCE of OcspListID around the inner SEQUENCE OF
		// OcspResponsesID; dropping a level would change the encoding.
		ASN1EncodableVector ocspListIDBag = new ASN1EncodableVector();
		ocspListIDBag.add(new DERSequence(ocspListID));
		
		ASN1EncodableVector crlOcspRef = new ASN1EncodableVector();
		// Tag 1 selects the ocspids choice of CrlOcspRef; crlids and otherRev are never filled
		// here.
		crlOcspRef.add(new DERTaggedObject(1,new DERSequence(ocspListIDBag)));
		
		ASN1EncodableVector completeRevocationRefs = new ASN1EncodableVector();
		completeRevocationRefs.add(new DERSequence(crlOcspRef));
	
		ASN1EncodableVector attributeSet=new ASN1EncodableVector();
		attributeSet.add(new DERSequence(completeRevocationRefs));
		
		// The attribute's value set holds one RevocationRefs sequence.
		ASN1ObjectIdentifier id_aa_ets_revocationRefs=new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.22");
		Attribute attr = new Attribute(id_aa_ets_revocationRefs,
				new DERSet(attributeSet));
		Tracer.trace("CAdES_C_AddedOCSP="+brep.getProducedAt());
		return attr;
	}
	
	/**
	 * Emits one reference per certificate in the signing chain, in chain order, using
	 * CertKey.getOtherCertID with the signing key store; an empty chain yields an empty sequence.
	 */
	private Attribute getAttributeCertificateRefs() throws Exception {
		Certificate[] certificates= getSigningCert().getCertificationChain();
		
		ASN1EncodableVector completeCertificateRefs= new ASN1EncodableVector();
		
		for (Certificate cert:certificates){
			Tracer.trace("CAdES_C_AddedCertificate="+((X509Certificate) cert).getSubjectDN().getName().toString());
			// Each chain entry is cast to X509Certificate, so a chain holding another certificate
			// type throws ClassCastException.
			completeCertificateRefs.add(new CertKey((X509Certificate) cert, "", getSigningCert().certKeyStore).getOtherCertID());
			}
	
		ASN1ObjectIdentifier id_aa_ets_certificateRefs=new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.21");
		return new Attribute(id_aa_ets_certificateRefs,
				new DERSet(new DERSequence(completeCertificateRefs)));
		}

	/**
	 * Attached signature over the raw data: not a hash, content encapsulated, no forced time-stamp
	 * at level 0.
	 */
	public byte[] signAttached(byte[] documentToSign) throws Exception {
		return sign(documentToSign,false,true,false);
	}

	/**
	 * Adds a new signer to an existing attached SignedData, keeping its encapsulated content and
	 * all earlier signers and certificates.
	 */
	public byte[] cosignAttached(byte[] cmsDocumentToSign) throws Exception {
		
		// The content is taken from the parsed input so the new signer signs exactly the bytes
		// already encapsulated.
		CMSSignedData cmsDocumentToSignSignedData = new CMSSignedData(cmsDocumentToSign);
		
		CMSProcessable content=cmsDocumentToSignSignedData.getSignedContent();
		
		CertKey signingCert=getSigningCert();	
		String alias=signingCert.alias;
		X509Certificate x509Certificate=signingCert.cert;
		PrivateKey privateKey=signingCert.getPrivateKey();
		String signingCertProvider=getSigningCertProvider(alias);
		
		// Only the signing-certificate attribute is added here; unlike sign(), no signing-time,
		// content-type or policy attributes are added, and the digest is fixed to SHA-1.
		AttributeTable signedAttributes = new AttributeTable(
				new ASN1EncodableVector());
		
		//Add CAdES attributes id-aa-signingCertificate
		signedAttributes = addAttributesCAdES(signedAttributes, x509Certificate);
		
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		signGen.addSigner(privateKey,
				x509Certificate, CMSSignedDataGenerator.DIGEST_SHA1,
				signedAttributes, null);
		
		/**
		 * Perform the signature, returning a CMS Signed Data. If encapsulate is false, 
		 * the resulting SignedData object will not include the data that was signed
		 */
		CMSSignedData newSignature = signGen.generate(content, true, signingCertProvider);
		
		//Get the signers
        Collection<Object> newSignatureSigners=newSignature.getSignerInfos().getSigners();
          
        //Add the original signers to the collection
        for (Object signer:cmsDocumentToSignSignedData.getSignerInfos().getSigners()){
        	// Old signers are appended after the new one, so the new signer is first; for a
        	// document signed by A and B the result lists new, A, B.
        	newSignatureSigners.add(signer);
        }
        
        //Replace the signers in the CMSSignedData
        newSignature=CMSSignedData.replaceSigners(newSignature,new SignerInformationStore(newSignatureSigners));
		
		// create a certificatestore that merges both lists of certificates
        ArrayList<Certificate> newSignatureCerts = new ArrayList<Certificate>();
        // The new store holds only the new signer's certificate plus every certificate from the
        // input; its chain is not added.
        newSignatureCerts.add(x509Certificate);
        // A null selector returns all certificates in the input's store.
        Collection<Certificate> certificates =(Collection<Certificate>) cmsDocumentToSignSignedData.getCertificatesAndCRLs("Collection", "BC").getCertificates(null);
        for (Certificate c : certificates)
          newSignatureCerts.add(c);
        // The merged store replaces the generated one entirely, so this list must contain
        // everything wanted in the output.
        CertStore newSignatureCertStore = CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(newSignatureCerts), "BC");
        
        // store the new certificatestore in the new signature, replacing the previous
		newSignature = CMSSignedData.replaceCertificatesAndCRLs(newSignature, newSignatureCertStore);

		/**
		 * Get the "raw" bytes of the signed (and encapsulated) data to store in any format you want
		 */
		byte[] signeddata=newSignature.getEncoded();
		
		return signeddata;
		
	}
	
	/**
	 * Adds a signer to a detached SignedData without the original content, by reusing the message
	 * digest recorded by the first existing signer.
	 */
	public byte[] cosignDettached(byte[] cmsDocumentToAddSignature) throws Exception {
		
		CMSSignedData oldSignedData=new CMSSignedData(cmsDocumentToAddSignature);
        
        ArrayList<SignerInformation> allSignerInfos = new ArrayList<SignerInformation>();
        for (Object signerInfo: oldSignedData.getSignerInfos().getSigners().toArray()) {
        	allSignerInfos.add((SignerInformation)signerInfo);
        }
		
		// Assumes at least one existing signer with signed attributes holding a message digest;
		// otherwise get(0) or the attribute lookup fails.
		Attribute attrHash = allSignerInfos.get(0).getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
		byte[] hash = ((DEROctetString) attrHash.getAttrValues().getObjectAt(0)).getOctets();
		
		AttributeTable signedAttributes = new AttributeTable(
				new ASN1EncodableVector());
		
		// The copied digest becomes the new signer's message-digest attribute, so both signers
		// cover the same detached content.
		signedAttributes = addAttributesMessageDigest(signedAttributes, hash);
		signedAttributes = addAttributesDefault(signedAttributes);
		
		CertKey signingCert=getSigningCert();	
		String alias=signingCert.alias;
		X509Certificate x509Certificate=signingCert.cert;
		PrivateKey privateKey=signingCert.getPrivateKey();
		
		// Same attribute rules as sign() above level 0, except signing-time and content-type were
		// already added just above.
		if (getAdESLevel()>0) {
			/***************************
			 * CMS/CAdES Added Attributes
			 ***************************/
			//Add CAdES attributes id-aa-signingCertificate
			signedAttributes = addAttributesCAdES(signedAttributes,x509Certificate);
			
			/***************************
			 * CMS/EPES Added Attributes
			 ***************************/ 
			if (Parameter.isOn("ades-add-policy")) {
				//id-aa-ets-sigPolicyId Id
				
				//The CMS Signature Policy ObjectIdentifier or URI
				String policyOID	= Parameter.getValue("cades-signature-policy-oid");
				
				//The CMS Signature Policy Hash to add
				String policyHash = Parameter.getValue("cades-signature-policy-hash");
				
				//The CMS Signature Policy Hash Algorithm ID to add
				String policyHashAlgo = Parameter.getValue("cades-signature-policy-hashalgo");
				
				// A missing policy parameter aborts the signature before anything is generated.
				if(policyOID==null) 					{throw new Exception("cades-signature-policy-oid is null");} 
				else if(policyHash==null)				{throw new Exception("cades-signature-policy-hash is null");} 
				else if(policyHashAlgo==null)			{throw new Exception("cades-signature-policy-hashalgo is null");}
				
				//Add EPES attributes id-aa-ets-sigPolicyId
				signedAttributes = addAttributesEPES(signedAttributes,policyOID,policyHash,policyHashAlgo);
			}

		}
		
		CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
		// The digest algorithm comes from the signature-hashalgo parameter, mapped to its OID by
		// Utils.algorithmID2OID.
		signedDataGenerator.addSigner(privateKey, x509Certificate, Utils.algorithmID2OID(Parameter.getValue("signature-hashalgo")),
				signedAttributes, null);
		
		// Only the signer's own certificate is added for the new signer, then every certificate
		// and CRL from the old structure.
		CertStore certStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(new Certificate[]{x509Certificate})), "BC");
		
		signedDataGenerator.addCertificatesAndCRLs(certStore);
		// Old certificates are merged here because replaceSigners below swaps only the signer set,
		// keeping this generated certificate list.
		signedDataGenerator.addCertificatesAndCRLs(oldSignedData.getCertificatesAndCRLs("Collection","BC"));
		
		//Add new signer
		CMSProcessable content = new CMSProcessableByteArray(hash);
		// The hash bytes are passed as content with encapsulation off, so the output carries no
		// content.
		CMSSignedData newSignedData = signedDataGenerator.generate(CMSSignedDataGenerator.DATA,
				content, false, getSigningCertProvider(alias), true);
		
		// The generated structure has one signer, the new one, which is extended below before
		// merging.
		SignerInformation newSignerInformation = (SignerInformation) newSignedData.getSignerInfos().getSigners().iterator().next();
		
		// Unlike sign(), the time-stamp here covers the new signer's signature value and is
		// appended to its unsigned attributes.
		if(getAdESLevel()==2){
			Attribute timestamp=getTimestampCAdESAttribute(newSignerInformation);
			newSignerInformation=addUnsignedAttributesToSignerInformation(newSignerInformation,new Attribute[]{timestamp});
		}
		
		// Level 3 time-stamps and adds the revocation and certificate references in one call, in
		// that order.
		if(getAdESLevel()==3){
			Attribute revocationRefs=getAttributeRevocationRefs(signingCert.getOCSPResp());
			Attribute certificateRefs=getAttributeCertificateRefs();
			Attribute timestamp=getTimestampCAdESAttribute(newSignerInformation);
			newSignerInformation=addUnsignedAttributesToSignerInformation(newSignerInformation,new Attribute[]{timestamp,revocationRefs, certificateRefs});
		}
		
		// The new signer is appended after the existing ones, so earlier signer order is
		// preserved.
		allSignerInfos.add(newSignerInformation);		
		newSignedData=CMSSignedData.replaceSigners(newSignedData, new SignerInformationStore(allSignerInfos));
		
		return newSignedData.getEncoded();
	}
	
	/**
	 * Countersigns the first signer of an attached SignedData with SHA-1 and no extra signed
	 * attributes.
	 */
	public byte[] countersignAttached(byte[] cmsDocumentToSign) throws Exception {
		CertKey signingCert=getSigningCert();	
		String alias=signingCert.alias;
		PrivateKey privateKey=signingCert.getPrivateKey();
		X509Certificate cert=signingCert.cert;
		String signingCertProvider=getSigningCertProvider(alias);

		//countersign the first SignerInfo in the signature
		int signatureNo = 0;
        //      CMSSignedDataGenerator:
        //
        //      the signed data generator we use to generate the extra signers.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();        
        // This generator is used only to produce counter-signer infos, not a new SignedData.
        gen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_SHA1);
        CertStore certStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(signingCert.getCertificationChain())), "BC");
		gen.addCertificatesAndCRLs(certStore); 
         
        //       the CMSSignedData object we start the extension from.
		
		CMSSignedData signedData = new CMSSignedData(cmsDocumentToSign);
        
		//       SignerInformation for the new signature
        SignerInformation origSigner = (SignerInformation) signedData.getSignerInfos().getSigners().toArray()[signatureNo];
        // The countersignature is computed over origSigner's signature value.
        SignerInformationStore counterSigners = gen.generateCounterSigners(origSigner, signingCertProvider);
        // Returns a new SignerInformation carrying the counter-signers in its unsigned attributes;
        // origSigner itself is left unchanged.
        SignerInformation signer = SignerInformation.addCounterSigners(origSigner, counterSigners);
        
        // extract all SignerInformation objects from the CMSSignedData object
        // and replace the one that is to be countersigned with a new SignerInformation object.
        ArrayList<Object> newSignersCollection = new ArrayList<Object>();
        // Copies every signer except index signatureNo; the iterator is still advanced past the
        // skipped one so i stays aligned with position.
        int i = 0;
        for (Iterator<?> it = signedData.getSignerInfos().getSigners().iterator(); it.hasNext(); i++) {
            if( i!= signatureNo )
                newSignersCollection.add(it.next());
            else
                it.next();            
        }
        // The countersigned signer goes last, so with signers A, B the result is B then
        // countersigned A.
        newSignersCollection.add(signer);            
        CMSSignedData newSignedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(newSignersCollection));
        //return the DER encoded version of the digitally signed data
        return newSignedData.getEncoded();
	}
	
	/**
	 * Detached signature whose input is already a digest: it goes into the message-digest
	 * attribute and content is not encapsulated.
	 */
	public byte[] signHashDettached(byte[] hashData) throws Exception {
		return sign(hashData,true,false,false);
	}

	/**
	 * Describes a signer by the subject of its certificate, looked up by issuer and serial number
	 * in the given store.
	 */
	private String siInfo(CertStore certificateStore,SignerInformation signerInformation) throws Exception {
		SignerId signerid = signerInformation.getSID();
		X509CertificateHolderSelector sel = new X509CertificateHolderSelector(signerid.getIssuer(), signerid.getSerialNumber());
		JcaX509CertSelectorConverter conv = new JcaX509CertSelectorConverter();
		X509CertSelector certSelector = conv.getCertSelector(sel);
		Collection<?> counterCertCollection = certificateStore.getCertificates(certSelector);
		// When several certificates match, the first returned is used.
		if (counterCertCollection.size() > 0) {
			X509Certificate counterCert = (X509Certificate)counterCertCollection.iterator().next();
			return counterCert.getSubjectDN().toString();
		}
		// Without a matching certificate, falls back to issuer and serial so the dump still
		// identifies the signer.
		return "(issuer:"+certSelector.getIssuerAsString()+" serial:"+signerInformation.getSID().getSerialNumber()+")";
	}
	
	/**
	 * Collects one CertKey per signer, each built from the matching certificate with null alias
	 * and key store.
	 */
	public ObjectSignatureInformation getSignatureInfo(byte[] data) throws Exception {
		ObjectSignatureInformation osi = new ObjectSignatureInformation();
		CMSSignedData signedData = new CMSSignedData(data);
		CertStore certs = signedData.getCertificatesAndCRLs("Collection","BC");
		JcaX509CertSelectorConverter conv = new JcaX509CertSelectorConverter();

		Iterator<?> sit = signedData.getSignerInfos().getSigners().iterator();
		while (sit.hasNext()) {
			SignerInformation si = (SignerInformation)sit.next();
			SignerId signerid = si.getSID();
			X509CertificateHolderSelector holderSelector = new X509CertificateHolderSelector(signerid.getIssuer(), signerid.getSerialNumber());
			X509CertSelector certSelector = conv.getCertSelector(holderSelector);
			// If no certificate in the structure matches a signer, next() throws
			// NoSuchElementException.
			X509Certificate cert = (X509Certificate) certs.getCertificates(certSelector).iterator().next();
			osi.add(new CertKey(cert, null, null));
		}
		
		return osi;
	}

	/**
	 * Checks each signer's signature, and for detached data also that the recomputed digest equals
	 * the signer's content digest; the first failure throws.
	 */
	public void verifyCMS(byte[] cmsSignatureToVerify, byte[] originalDettachedData) throws Exception {
		CMSSignedData signedData;
		HashMap<String, byte[]> hashMap = null;
		
		// For detached data the digest is precomputed with the first signer's algorithm and keyed
		// by its OID, so BouncyCastle verifies against that digest rather than the content.
		if (originalDettachedData != null) {
			hashMap = new HashMap<String, byte[]>();
			SignerInformation firstSI=(SignerInformation) new CMSSignedData(cmsSignatureToVerify).getSignerInfos().getSigners().iterator().next();
			// The first signer is read from a separate parse of the same bytes, before signedData
			// is built.
			byte[] hash = HASH.hash(originalDettachedData, Utils.oID2algorithmID(firstSI.getDigestAlgOID()));
			hashMap.put(firstSI.getDigestAlgOID(), hash);
			signedData = new CMSSignedData(hashMap, cmsSignatureToVerify);
		} else {
			signedData = new CMSSignedData(cmsSignatureToVerify);
		}
		CertStore certs = signedData.getCertificatesAndCRLs("Collection","BC");
		CMSProcessable content = signedData.getSignedContent();
		int i = 0;
		JcaX509CertSelectorConverter conv = new JcaX509CertSelectorConverter();
		Iterator<?> sit = signedData.getSignerInfos().getSigners().iterator();
		while (sit.hasNext()) {
			SignerInformation si = (SignerInformation)sit.next();
			SignerId signerid = si.getSID();
			X509CertificateHolderSelector holderSelector = new X509CertificateHolderSelector(signerid.getIssuer(), signerid.getSerialNumber());
			X509CertSelector certSelector = conv.getCertSelector(holderSelector);
			X509Certificate cert = (X509Certificate) certs.getCertificates(certSelector).iterator().next();
			// Null content means detached; the signature check runs first, then the missing-data
			// case, then the digest comparison.
			if (content == null) {
				if (!si.verify(cert.getPublicKey(), "BC")) {
					throw new Exception("CMS signature is not valid");
				}
				if (originalDettachedData == null) {
					throw new Exception("trying to verify a dettached pkcs#7 as an attached pkcs#7");
				}
				// Recomputed per signer with that signer's own algorithm, so signers using
				// different digests are each compared correctly.
				byte[] digest = HASH.hash(originalDettachedData, Utils.oID2algorithmID(si.getDigestAlgOID()));
				if (!Arrays.equals(digest, si.getContentDigest())) {
					throw new Exception("CMS digest and dettached digest is not the same");
				}
			} else {
				if (!si.verify(cert.getPublicKey(), "BC")) {
					throw new Exception("CMS signature is not valid");
				}
			}
			i++;
			// The counter is incremented before printing, so with two signers the output reads #1
			// then #2.
			System.err.println("Verifying #"+i+" "+cert.getSubjectDN());
		}
	}

	/**
	 * Produces one line per top-level signer, with its counter-signers listed on the same line.
	 */
	public String dumpSignatures(byte[] data) throws Exception {
		StringBuffer sb = new StringBuffer();
		CMSSignedData signedData = new CMSSignedData(data);
		CertStore certs = signedData.getCertificatesAndCRLs("Collection","BC");
		Iterator<?> sit = signedData.getSignerInfos().getSigners().iterator();
		while (sit.hasNext()) {
			SignerInformation si = (SignerInformation)sit.next();
			sb.append("signed by: "+siInfo(certs,si));
			// Counter-signers are shown one level deep; countersignatures of countersignatures are
			// not walked.
			if (si.getCounterSignatures() != null) {
				Iterator<?> csit = si.getCounterSignatures().getSigners().iterator();
				while (csit.hasNext()) {
					SignerInformation counterSignatureSI = (SignerInformation)csit.next();
					sb.append("  counterSigned by: "+siInfo(certs,counterSignatureSI));
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Shared signing path: dataToSignIsHash selects whether the input goes into the message-digest
	 * attribute, attachedSignature selects encapsulation, and timeStamped forces a time-stamp only
	 * at level 0.
	 */
	private byte[] sign(byte[] dataToSign, boolean dataToSignIsHash, boolean attachedSignature, boolean timeStamped) throws Exception {

		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		
		CMSProcessable content=new CMSProcessableByteArray(dataToSign);
		
		AttributeTable signedAttributes = new AttributeTable(
				new ASN1EncodableVector());
		
		// The message-digest attribute is added before the others, so it comes first in the table.
		if(dataToSignIsHash){
			signedAttributes = addAttributesMessageDigest(signedAttributes, 
					dataToSign);
		}
		
		CertKey signingCert=getSigningCert();	
		String alias=signingCert.alias;
		X509Certificate cert=signingCert.cert;
		
		PrivateKey privateKey=signingCert.getPrivateKey();
		
		String signingCertProvider=getSigningCertProvider(alias);
		
		// Signing-time and content-type are added at every level; only the signing-certificate and
		// optional policy attributes depend on the level.
		if(getAdESLevel()!=0){
			//Add default attributes. signing-time and content-type
			signedAttributes = addAttributesDefault(signedAttributes);
			
			/***************************
			 * CMS/CAdES Added Attributes
			 ***************************/
			//Add CAdES attributes id-aa-signingCertificate
			signedAttributes = addAttributesCAdES(signedAttributes, cert);
		
			if (Parameter.isOn("ades-add-policy")) {
				//id-aa-ets-sigPolicyId Id
				//A reference to a Signature Policy
				
				//The CMS Signature Policy ObjectIdentifier or URI
				String policyOID	= Parameter.getValue("cades-signature-policy-oid");
				
				//The CMS Signature Policy Hash to add
				String policyHash = Parameter.getValue("cades-signature-policy-hash");
				
				//The CMS Signature Policy Hash Algorithm ID to add
				String policyHashAlgo = Parameter.getValue("cades-signature-policy-hashalgo");
				
				if(policyOID==null) 					{throw new Exception("cades-signature-policy-oid is null");} 
				else if(policyHash==null)				{throw new Exception("cades-signature-policy-hash is null");} 
				else if(policyHashAlgo==null)			{throw new Exception("cades-signature-policy-hashalgo is null");}
				
				//Add EPES attributes id-aa-ets-sigPolicyId
				signedAttributes = addAttributesEPES(signedAttributes,policyOID,policyHash,policyHashAlgo);
			}
		} else {
			//Add default attributes. signing-time and content-type
			signedAttributes = addAttributesDefault(signedAttributes);
		}
		
		// The signed attributes and the hash algorithm from signature-hashalgo are fixed here,
		// before generation.
		signGen.addSigner(privateKey, cert,Utils.algorithmID2OID(Parameter.getValue("signature-hashalgo")),signedAttributes,   null);

		//Add all signing certificate chain
		List<Certificate> signingChain = Arrays.asList(signingCert.getCertificationChain());
		// The full chain is embedded, and the signing certificate is added again through the store
		// below.
		signGen.addCertificates(new JcaCertStore(signingChain));
		
		CertStore certStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(new Certificate[]{cert})), "BC");
		
		signGen.addCertificatesAndCRLs(certStore);
		
		CMSSignedData signedData;
		try {
			// The last argument makes the generator add its default signed attributes alongside
			// the supplied table.
			signedData = signGen.generate(CMSSignedDataGenerator.DATA,content, attachedSignature, signingCertProvider,true);
		} catch (CMSException cmsException) {
			Tracer.trace("CMSExcption",cmsException);
			// A wrapped cause is rethrown instead of the CMSException, so callers see the
			// underlying provider or key error.
			throw cmsException.getUnderlyingException() != null ? cmsException.getUnderlyingException() : cmsException;
		}
		
		// For example level 2 time-stamps; level 0 time-stamps only when timeStamped is true;
		// level 1 never does here.
		if (getAdESLevel()>1 || (getAdESLevel()==0 && timeStamped)) {
			signedData=addTimeStampToSignedData(signedData);
		}
		
		// Runs after the time-stamp step, which at level 3 always runs first, so the first signer
		// already has an unsigned attribute table to append to.
		if(getAdESLevel()==3){
			//Add the revocation references and certificate references as unsigned attributes
			Attribute revocationRefs=getAttributeRevocationRefs(signingCert.getOCSPResp());
			Attribute certificateRefs=getAttributeCertificateRefs();
			signedData=addUnsignedAttributesToSignedData(signedData,new Attribute[]{revocationRefs, certificateRefs});
		}
		return signedData.getEncoded();
	}

	/**
	 * Appends a signing-time attribute taken from the current clock as UTCTime and a content-type
	 * attribute for pkcs7-data to a copy of the table.
	 */
	private AttributeTable addAttributesDefault(AttributeTable signedAttributes) {
		ASN1EncodableVector dv=signedAttributes.toASN1EncodableVector();
		
		/***************************
		 * CMS Default Signed Attributes
		 ***************************/
		
		// add signed-time attribute
		DERSet ds = new DERSet(new DERUTCTime(new Date()));
		Attribute signingTime = new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"), ds);
		dv.add(signingTime);

		// add content-type attribute of signed data is pkcs7-data
		ds = new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1"));
		Attribute content_type = new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"), ds);
		dv.add(content_type);
		
		return new AttributeTable(dv);
	}
	
	/**
	 * Returns a copy of the table with one message-digest attribute holding the given bytes as an
	 * octet string.
	 */
	private AttributeTable addAttributesMessageDigest(
			AttributeTable signedAttributes, byte[] hashToAdd) {
		ASN1EncodableVector dv=signedAttributes.toASN1EncodableVector();

		/***************************
		 * CMS Attributes
		 ***************************/
		
		// add message-digest attributes if content is not included in the signature
		DERSet ds = new DERSet(new DEROctetString(hashToAdd));
		Attribute message_digest = new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"), ds);
		dv.add(message_digest);
		
		return new AttributeTable(dv);
	}
	
	private AttributeTable addAttributesCAdES(
			AttributeTable signedAttributes, X509Certificate certificate) throws Exception {
		// Use the signing-certificate attribute
		ESSCertID essCertid=new ESSCertID(MessageDigest.getInstance(Utils.algorithmID2OID("SHA-1"), "BC").digest(certificate.getEncoded()));
		// The signing-certificate attribute identifies the signer by the SHA-1 digest of its
		// DER-encoded certificate, with no issuer or serial included.
		DERSet ds = new DERSet(new SigningCertificate(essCertid));
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, ds);
		ASN1EncodableVector dv=signedAttributes.toASN1EncodableVector();
		dv.add(signingCert);
		
		return new AttributeTable(dv);
	}

	/**
	 * Builds the signature-policy-identifier attribute from the policy OID, its hash and the hash
	 * algorithm name.
	 */
	private AttributeTable addAttributesEPES(
			AttributeTable signedAttributes, 
			String policyID, String policyHash, String algortithm_identifierID) throws Exception {
		// The policy hash parameter is Base64 text and is stored as its decoded bytes.
		byte[] base64=Base64.decode(policyHash);
		
		OtherHashAlgAndValue ohav = new OtherHashAlgAndValue(
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(Utils.algorithmID2OID(algortithm_identifierID))), 
				new DEROctetString(base64));
		
		// build SignaturePolicyId
		SignaturePolicyId signaturePolicyId = new SignaturePolicyId(
				new ASN1ObjectIdentifier(policyID), 
				ohav);
		
		// build SignaturePolicyIdentifier
		SignaturePolicyIdentifier spi = new SignaturePolicyIdentifier(signaturePolicyId);

		DERSet ds = new DERSet(spi);
	
		Attribute policyIdent = new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, ds);
		
		ASN1EncodableVector dv;
		
		// A null table is accepted here and starts a fresh attribute list.
		if (signedAttributes==null){
		    dv=new ASN1EncodableVector();
		}else{
		    dv=signedAttributes.toASN1EncodableVector();
		}
		
		dv.add(policyIdent);
		
		return new AttributeTable(dv);
	}
	
	/**
	 * 
	 * @param si				Signer Information to extend
	 * @param attrs				Attributes to add
	 * @return
	 * @throws Exception
	 */
	private SignerInformation addUnsignedAttributesToSignerInformation(SignerInformation si, Attribute[] attrs) throws Exception {
		ASN1EncodableVector dv;
		
		// Existing unsigned attributes are kept and the new ones appended after them, in array
		// order.
		if (si.getUnsignedAttributes()!=null){
			dv=si.getUnsignedAttributes().toASN1EncodableVector();
		}else{
			dv=new ASN1EncodableVector();
		}
		for(Attribute attr:attrs){
			dv.add(attr);
		}
		return SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(dv));
	}
	
	/**
	 * Requests an RFC 3161 time-stamp over the digest of the signer's signature value and wraps
	 * the token as an unsigned attribute.
	 */
	private Attribute getTimestampCAdESAttribute(SignerInformation si) throws Exception{
	 	ASN1ObjectIdentifier id_aa_timeStampToken=new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
		ASN1InputStream asn1InputStream = null;
		try {
			// The digest algorithm is the one configured in RFC3161, so the token's imprint
			// matches what that class sends.
			byte[] hash = MessageDigest.getInstance(RFC3161.getHashAlgo(), "BC").digest(si.getSignature());
			TimeStampToken tok = RFC3161.timestamp(hash);
			// The token is re-parsed into an ASN.1 object so it can be placed in the attribute's
			// value set; the stream is closed in finally even when the request fails.
			asn1InputStream = new ASN1InputStream(tok.getEncoded());
			ASN1Object tstDER = asn1InputStream.readObject();
			DERSet ds = new DERSet(tstDER);
			
			return new Attribute(id_aa_timeStampToken,ds);
		} finally {
			if (asn1InputStream != null) {
				asn1InputStream.close();
			}
	}
	}

	/**
	 * Time-stamps the first signer's signature value and returns a SignedData whose signer set
	 * holds only that signer.
	 */
	private CMSSignedData addTimeStampToSignedData(CMSSignedData signedData) throws Exception {
		ASN1ObjectIdentifier id_aa_timeStampToken=new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
		ASN1InputStream asn1InputStream = null;
		// Get the signers
		try {
		// Only the first signer is taken; any others are dropped when the collection is cleared
		// below.
		Collection<Object> ss=signedData.getSignerInfos().getSigners();
	    SignerInformation si=(SignerInformation) ss.iterator().next();
			byte[] hash = MessageDigest.getInstance(RFC3161.getHashAlgo(), "BC").digest(si.getSignature());
			TimeStampToken tok = RFC3161.timestamp(hash);
			asn1InputStream = new ASN1InputStream(tok.getEncoded());
			ASN1Primitive tstDER = asn1InputStream.readObject();
			DERSet ds = new DERSet(tstDER);
			Attribute a = new Attribute(id_aa_timeStampToken, ds);

			ASN1EncodableVector dv = new ASN1EncodableVector();
			dv.add(a);

			// This table holds only the time-stamp, so any unsigned attributes the signer already
			// had are replaced rather than kept.
			AttributeTable at = new AttributeTable(dv);
	  
	        //Add the attribute
	        si = SignerInformation.replaceUnsignedAttributes(si, at);
	         
	        //Delete all signer 
	        ss.clear();
	         
	        //Only one signer
	        ss.add(si);
	         
	        //Create a store for the signer
			SignerInformationStore sis = new SignerInformationStore(ss);
		
			//Replace the signers in the CMSSignedData
			 signedData=CMSSignedData.replaceSigners(signedData,sis);
			 
				// The stream is still closed by the finally block after this return.
				return signedData;
		
		} finally {
			if (asn1InputStream != null) {
			asn1InputStream.close();
		}
		}
	}
	
	/**
	 * Appends attributes to the first signer's existing unsigned attributes and rebuilds the
	 * SignedData with that signer alone.
	 */
	private CMSSignedData addUnsignedAttributesToSignedData(CMSSignedData signedData, Attribute[] attrs) throws Exception {
		Collection<Object> ss=signedData.getSignerInfos().getSigners();
		SignerInformation si=(SignerInformation) ss.iterator().next();
        
		// Requires the first signer to already have unsigned attributes, which sign() ensures by
		// time-stamping before calling this at level 3.
		ASN1EncodableVector dv = si.getUnsignedAttributes().toASN1EncodableVector();
		for(Attribute attr:attrs){
			dv.add(attr);
		}
		
        //Add the attribute
        si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(dv));
         
        //Delete all signer 
        ss.clear();
         
        //Only one signer
        ss.add(si);
         
        //Create a store for the signer
		SignerInformationStore sis = new SignerInformationStore(ss);
		//Replace the signers in the CMSSignedData
		signedData=CMSSignedData.replaceSigners(signedData,sis);
		// Other signers present in the input are not carried into the result.
		return signedData;
	}

	
}
