/*
 * Creates RFC 3161 time stamps and summarises existing ones. timestamp wraps a precomputed hash in
 * a TimeStampReq with the configured hash algorithm, an optional policy OID, a random nonce and
 * certReq set, posts its DER encoding to the configured TSA URL, then validates the response
 * against the request and checks the returned message imprint. getInfo parses a CMS-encoded token
 * and renders its generation time followed by the signer's issuer in parentheses. Any failure in
 * timestamp is rethrown as an i18nE.
 */
package belvadex.lib.crypto;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class RFC3161 {

	public static String getInfo(byte[] encoded) throws Exception {		
		TimeStampToken token = new TimeStampToken(new CMSSignedData(encoded));
		// Formats with the JVM default time zone and locale.
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(token.getTimeStampInfo().getGenTime());
		return date+" ("+token.getSID().getIssuer().toString()+")";
	}

	
	public static String getHashAlgo(){
		return Parameter.getValue("timestamp-hashalgo");
	}

	public static TimeStampToken timestamp(byte[] hash) throws i18nE {
		try{
			String url=Parameter.getValue("timestamp-url");
			String policyOID=Parameter.getValue("timestamp-policyoid");		
	
			SecureRandom rand = new SecureRandom();
			boolean requiereCert = true;

			// The hash must already be computed with the algorithm named by timestamp-hashalgo,
			// which algorithmID2OID turns into an OID; an empty policy OID omits reqPolicy, and
			// the random long is the nonce that validate later matches.
			TimeStampReq timeStampReq = new TimeStampReq(new MessageImprint(new AlgorithmIdentifier(new ASN1ObjectIdentifier(Utils.algorithmID2OID(getHashAlgo()))),hash), (policyOID.length()>0?new ASN1ObjectIdentifier(policyOID):null),new ASN1Integer(BigInteger.valueOf(rand.nextLong())), new ASN1Boolean(requiereCert), null);
		
			Tracer.tracetime("timestamp-query init", "timestamp-query");
			byte encodedResponse[] = Utils.postHttp(url, "application/timestamp-query", "application/timestamp-response", timeStampReq.getEncoded());
			Tracer.tracetime("timestamp-query end", "timestamp-query");
		
			TimeStampResponse timeStampResponse= new TimeStampResponse(encodedResponse);
			TimeStampRequest timeStampRequest = new TimeStampRequest(timeStampReq);

			// BouncyCastle compares the response with the request, including status, nonce and
			// message imprint, and throws on a mismatch.
			timeStampResponse.validate(timeStampRequest);

			TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
		
			TimeStampTokenInfo timeStampTokenInfo = timeStampToken.getTimeStampInfo();
			
			// Repeats the imprint comparison, turning both digests into Strings with the platform
			// default charset.
			if (!new String(timeStampTokenInfo.getMessageImprintDigest()).equals(new String(timeStampRequest.getMessageImprintDigest())))
				throw new Exception("Error in MessageImprint TSTInfo");
			
			return timeStampToken;
		}catch(Exception exception){
			// Every failure, HTTP and parsing included, becomes an i18nE carrying
			// ERR_CANNOTCREATETIMETSAMP and the original cause.
			throw new i18nE(i18n.get("ERR_CANNOTCREATETIMETSAMP"), exception);		
		}	
	}
}
