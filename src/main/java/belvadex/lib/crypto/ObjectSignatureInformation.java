package belvadex.lib.crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmas que contiene un objeto (CMS, PDF o XML): el certificado de cada firmante.
 */
public class ObjectSignatureInformation {

	/**
	 * Una firma del objeto.
	 */
	public static class Signature {
		// certificado del firmante
		public CertKey ck;

		public Signature(CertKey ck) {
			this.ck = ck;
		}
	}

	private final List<Signature> m_signatures = new ArrayList<Signature>();

	/**
	 * Añade una firma con el certificado de su firmante.
	 */
	public void add(CertKey ck) {
		m_signatures.add(new Signature(ck));
	}

	/**
	 * Firmas en el orden en que se añadieron.
	 */
	public List<Signature> signatures() {
		return m_signatures;
	}
}
