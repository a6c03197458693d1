package belvadex.lib.crypto;

import com.itextpdf.text.pdf.security.OcspClient;

/**
 * Cliente OCSP de iText para las firmas PDF. PAdES no consulta OCSP al firmar: lo declara y pasa
 * null a MakeSignature.
 */
public abstract class BelvadexOcspClient implements OcspClient {
}
