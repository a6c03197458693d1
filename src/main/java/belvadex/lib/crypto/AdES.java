package belvadex.lib.crypto;

import belvadex.lib.Tracer;

import java.security.KeyStore;

/**
 * Base de las firmas avanzadas (CAdES, PAdES y XAdES): el nivel AdES y el certificado de firma.
 */
public class AdES {

	// nivel AdES: 0 ninguno, 1 BES, 2 T, 3 C, 4 X, 5 XL
	private int m_AdESLevel = 0;

	// certificado con el que se firma
	private CertKey m_signingCert = null;

	public void setAdESLevel(int adESLevel) {
		m_AdESLevel = adESLevel;
	}

	public int getAdESLevel() {
		return m_AdESLevel;
	}

	public void setSigningCert(CertKey signingCert) {
		m_signingCert = signingCert;
	}

	public CertKey getSigningCert() {
		return m_signingCert;
	}

	/**
	 * Proveedor con el que se debe firmar con la clave del alias indicado. Las claves de un almacen
	 * PKCS#11 (tarjeta, token o NSS) y las del almacen de Windows no salen del almacen: solo firma
	 * su propio proveedor. El resto de claves se usan con BouncyCastle.
	 * 
	 * @param alias alias de la clave en el almacen del certificado de firma
	 * @return nombre del proveedor
	 */
	public String getSigningCertProvider(String alias) {
		try {
			if (m_signingCert != null && m_signingCert.certKeyStore != null
					&& m_signingCert.certKeyStore.m_keyStore != null && alias != null) {
				KeyStore ks = m_signingCert.certKeyStore.m_keyStore.getKeyStore(alias);
				if (ks != null && ("PKCS11".equals(ks.getType()) || ks.getType().startsWith("Windows-"))) {
					return ks.getProvider().getName();
				}
			}
		} catch (Exception ex) {
			Tracer.trace("No se puede obtener el proveedor del alias " + alias, ex);
		}
		return "BC";
	}
}
