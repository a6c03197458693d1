package belvadex.jna;

import belvadex.lib.Tracer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Lector de tokens mediante las librerias PKCS#11 nativas, con el envoltorio PKCS#11 del JDK.
 */
public class NativeReader extends SmartCardReader {

	// libreria -> modulo PKCS#11 inicializado
	private final Map<String, PKCS11> m_modules = new LinkedHashMap<String, PKCS11>();

	public NativeReader(final String... libs) {
		super(libs);
		initialize(libs);
	}

	/**
	 * Carga e inicializa las librerias PKCS#11; las que fallan se omiten.
	 */
	@Override
	public void initialize(String... libraries) {
		for (String lib : libraries) {
			if (m_modules.containsKey(lib)) {
				continue;
			}
			try {
				m_modules.put(lib, PKCS11.getInstance(lib, "C_GetFunctionList", null, false));
			} catch (Throwable ex) {
				Tracer.trace("No se puede cargar la libreria PKCS#11 " + lib + ": " + ex);
			}
		}
	}

	/**
	 * Etiquetas de los tokens presentes (e inicializados) en las librerias.
	 */
	@Override
	public String[] getLabel() {
		List<String> labels = new ArrayList<String>();
		for (Map.Entry<String, PKCS11> module : m_modules.entrySet()) {
			try {
				long[] slots = module.getValue().C_GetSlotList(true);
				if (slots == null) {
					continue;
				}
				for (long slot : slots) {
					CK_TOKEN_INFO info = module.getValue().C_GetTokenInfo(slot);
					if ((info.flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) == 0) {
						continue;
					}
					// la etiqueta se rellena con espacios hasta 32 caracteres
					String label = new String(info.label).trim();
					Tracer.trace("Token '" + label + "' en el slot " + slot + " de " + module.getKey());
					labels.add(label);
				}
			} catch (Exception ex) {
				Tracer.trace("No se pueden leer los tokens de " + module.getKey() + ": " + ex);
			}
		}
		return labels.toArray(new String[0]);
	}
}
