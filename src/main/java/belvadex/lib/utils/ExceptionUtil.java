package belvadex.lib.utils;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Utilidades de excepciones.
 */
public class ExceptionUtil {

	/**
	 * causa ultima de una excepcion
	 * 
	 * @param t excepcion
	 * @return la ultima causa de la cadena, o la propia excepcion si no tiene causa
	 */
	public static Throwable getRootCause(Throwable t) {
		Map<Throwable, Boolean> visited = new IdentityHashMap<Throwable, Boolean>();
		Throwable root = t;
		// se evitan las cadenas circulares
		while (root != null && root.getCause() != null && visited.put(root, Boolean.TRUE) == null) {
			root = root.getCause();
		}
		return root;
	}
}
