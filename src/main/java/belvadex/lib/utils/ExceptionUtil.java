package belvadex.lib.utils;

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
		Throwable root = t;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		return root;
	}
}
