package belvadex.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trazas de la aplicacion: lineas con fecha y hora en la salida de error.
 */
public class Tracer {

	// instante de la ultima llamada a tracetime por cada clave
	private static final Map<String, Long> m_times = new ConcurrentHashMap<String, Long>();

	/**
	 * escribir una linea de traza
	 * 
	 * @param text texto de la traza
	 */
	public static void trace(String text) {
		write(text, null);
	}

	/**
	 * escribir una linea de traza seguida de la pila de la excepcion
	 * 
	 * @param text texto de la traza
	 * @param t excepcion, puede ser null
	 */
	public static void trace(String text, Throwable t) {
		write(text, t);
	}

	/**
	 * escribir una traza con el tiempo transcurrido desde la llamada anterior
	 * con la misma clave (la primera llamada solo marca el inicio)
	 * 
	 * @param text texto de la traza
	 * @param key clave que relaciona el inicio y el fin de una medida
	 */
	public static void tracetime(String text, String key) {
		long now = System.currentTimeMillis();
		Long previous = m_times.put(key, now);
		if (previous == null) {
			write(text, null);
		} else {
			write(text + " (" + (now - previous) + " ms)", null);
		}
	}

	private static void write(String text, Throwable t) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
				+ " [" + Thread.currentThread().getName() + "] " + text;
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line = line + System.lineSeparator() + sw.toString().trim();
		}
		// una sola escritura para que las lineas de distintos hilos no se mezclen
		System.err.println(line);
	}
}
