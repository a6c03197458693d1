package belvadex.lib.crypto.firefox;

import belvadex.lib.Tracer;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Varios KeyStore vistos como uno solo: los alias de todos y, para cada alias, su certificado, si
 * es una entrada con clave y el KeyStore que lo contiene. Si un alias esta en varios almacenes vale
 * el primero que se añadio.
 */
public class IdazkiKeyStore {

	// almacen y certificado de un alias
	private static class Entrada {
		final KeyStore keyStore;
		final X509Certificate cert;

		Entrada(KeyStore keyStore, X509Certificate cert) {
			this.keyStore = keyStore;
			this.cert = cert;
		}
	}

	private final List<KeyStore> m_keyStores = new ArrayList<KeyStore>();

	// alias -> entrada; se calcula en la primera consulta, ya que leer un token es lento
	private Map<String, Entrada> m_index = null;

	/**
	 * Añade almacenes; los null se ignoran.
	 */
	public synchronized void addKeyStores(KeyStore... keyStores) {
		if (keyStores == null) {
			return;
		}
		for (KeyStore ks : keyStores) {
			if (ks != null) {
				m_keyStores.add(ks);
				m_index = null;
			}
		}
	}

	/**
	 * Alias con certificado X.509 de todos los almacenes, sin repetir.
	 */
	public Enumeration<String> aliases() throws KeyStoreException {
		return Collections.enumeration(new ArrayList<String>(index().keySet()));
	}

	/**
	 * Indica si el alias es una entrada con clave privada.
	 */
	public boolean isKeyEntry(String alias) throws KeyStoreException {
		KeyStore ks = getKeyStore(alias);
		return ks != null && ks.isKeyEntry(alias);
	}

	/**
	 * Certificado del alias, null si no esta en ningun almacen.
	 */
	public X509Certificate getCertificate(String alias) throws KeyStoreException {
		Entrada entrada = index().get(alias);
		return entrada == null ? null : entrada.cert;
	}

	/**
	 * Almacen que contiene el alias, null si no esta en ninguno.
	 */
	public KeyStore getKeyStore(String alias) throws KeyStoreException {
		Entrada entrada = index().get(alias);
		return entrada == null ? null : entrada.keyStore;
	}

	// alias -> entrada, en el orden de los almacenes
	private synchronized Map<String, Entrada> index() throws KeyStoreException {
		if (m_index != null) {
			return m_index;
		}
		Map<String, Entrada> index = new LinkedHashMap<String, Entrada>();
		for (KeyStore ks : m_keyStores) {
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (index.containsKey(alias)) {
					continue;
				}
				Certificate cert = ks.getCertificate(alias);
				if (cert instanceof X509Certificate) {
					index.put(alias, new Entrada(ks, (X509Certificate) cert));
				} else {
					Tracer.trace("Alias sin certificado X.509 ignorado: " + alias);
				}
			}
		}
		m_index = index;
		return index;
	}
}
