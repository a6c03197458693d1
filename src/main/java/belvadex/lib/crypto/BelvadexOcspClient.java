package belvadex.lib.crypto;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;

import com.itextpdf.text.pdf.security.OcspClient;

import java.security.cert.X509Certificate;

/**
 * Cliente OCSP de iText: la respuesta OCSP (BasicOCSPResponse codificada) de un certificado valido,
 * del servicio indicado o, si no se indica, del de Parameter va-universal-ocsp-url.
 */
public class BelvadexOcspClient implements OcspClient {

	/**
	 * @return la respuesta codificada, o null si no hay respuesta verificada o el certificado no es
	 *         valido
	 */
	public byte[] getEncoded(X509Certificate checkCert, X509Certificate issuerCert, String url) {
		try {
			if (checkCert == null || issuerCert == null) {
				return null;
			}
			if (url == null || url.length() == 0) {
				url = Parameter.getValue("va-universal-ocsp-url");
			}
			CertKey.OCSPResult result = CertKey.queryOCSP(checkCert, issuerCert, url, null);
			if (result.status != 0) {
				Tracer.trace("OCSP: estado " + result.status + " de " + checkCert.getSubjectX500Principal());
				return null;
			}
			return result.basic.getEncoded();
		} catch (Exception ex) {
			Tracer.trace("OCSP: sin respuesta para " + checkCert.getSubjectX500Principal(), ex);
			return null;
		}
	}
}
