package belvadex.lib.crypto;

import com.itextpdf.text.pdf.security.TSAClient;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Cliente TSA de iText que sella con RFC3161.timestamp (Parameter timestamp-url y
 * timestamp-hashalgo).
 */
public class BelvadexTsaClient implements TSAClient {

	// tamaño estimado del sello; PAdES reserva ademas estimated-signature-size para la firma
	private static final int TOKEN_SIZE_ESTIMATE = 8192;

	public int getTokenSizeEstimate() {
		return TOKEN_SIZE_ESTIMATE;
	}

	/**
	 * Resumen con el que iText calcula la huella a sellar: el de timestamp-hashalgo.
	 */
	public MessageDigest getMessageDigest() throws GeneralSecurityException {
		return MessageDigest.getInstance(RFC3161.getHashAlgo());
	}

	/**
	 * Sello de tiempo (TimeStampToken codificado) de la huella.
	 */
	public byte[] getTimeStampToken(byte[] imprint) throws Exception {
		return RFC3161.timestamp(imprint).getEncoded();
	}
}
