package belvadex.lib.utils;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Utilidades: peticiones HTTP, algoritmos de hash, sistema y cache del PIN.
 */
public class Utils {

	private static final String[][] HASH_OIDS = {
		{ "SHA-1", "1.3.14.3.2.26" },
		{ "SHA-256", "2.16.840.1.101.3.4.2.1" },
		{ "SHA-384", "2.16.840.1.101.3.4.2.2" },
		{ "SHA-512", "2.16.840.1.101.3.4.2.3" } };

	private static final int DEFAULT_TIMEOUT = 60000;

	// ---------------------------------------------------------------- HTTP

	/**
	 * GET con los tiempos de espera de Parameter
	 * 
	 * @return cuerpo de la respuesta
	 * @throws IOException si falla la conexion o la respuesta no es 2xx
	 */
	public static byte[] getHttp(String url) throws IOException {
		return send(open(url, timeout(Parameter.CONNECT_TIMEOUT), timeout(Parameter.READ_TIMEOUT)), null);
	}

	/**
	 * GET con un tiempo de espera propio (ms) para conectar y para leer
	 */
	public static byte[] getHttp(String url, int timeout) throws IOException {
		return send(open(url, timeout, timeout), null);
	}

	/**
	 * POST sin cuerpo
	 */
	public static byte[] postHttp(String url) throws IOException {
		return postHttp(url, null, null, null);
	}

	/**
	 * POST de datos binarios
	 * 
	 * @param contentType tipo de los datos, o null
	 * @param accept tipo de respuesta aceptado (cabecera Accept), o null
	 * @param data cuerpo, o null para enviarlo vacio
	 */
	public static byte[] postHttp(String url, String contentType, String accept, byte[] data) throws IOException {
		HttpURLConnection con = open(url, timeout(Parameter.CONNECT_TIMEOUT), timeout(Parameter.READ_TIMEOUT));
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		if (accept != null) {
			con.setRequestProperty("Accept", accept);
		}
		return send(con, (data == null) ? new byte[0] : data);
	}

	/**
	 * POST de un formulario (application/x-www-form-urlencoded, UTF-8)
	 * 
	 * @param accept cabecera Accept
	 * @param params campos del formulario
	 */
	public static byte[] postFormHttp(String url, String accept, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
			if (param.getValue() != null) {
				body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return postHttp(url, "application/x-www-form-urlencoded; charset=UTF-8", accept,
				body.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * POST multipart/form-data: los campos del mapa y los datos como fichero
	 * (parte "file")
	 */
	public static byte[] postHttpMultipart(String url, Map<String, String> fields, byte[] data) throws IOException {
		String boundary = "----idazki" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			writeUtf8(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
					+ (field.getValue() == null ? "" : field.getValue()) + "\r\n");
		}
		writeUtf8(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\""
				+ "\r\nContent-Type: application/octet-stream\r\n\r\n");
		body.write(data);
		writeUtf8(body, "\r\n--" + boundary + "--\r\n");
		return postHttp(url, "multipart/form-data; boundary=" + boundary, null, body.toByteArray());
	}

	/**
	 * comprobar que una URL responde
	 * 
	 * @return true si el GET recibe una respuesta 2xx, false en otro caso
	 */
	public static boolean isURLAccesible(String url) {
		try {
			getHttp(url);
			return true;
		} catch (Exception e) {
			Tracer.trace("URL no accesible: " + url, e);
			return false;
		}
	}

	private static void writeUtf8(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	private static int timeout(String parameterKey) {
		try {
			return Integer.parseInt(Parameter.getValue(parameterKey).trim());
		} catch (RuntimeException e) {
			return DEFAULT_TIMEOUT;
		}
	}

	/**
	 * abrir una conexion HTTP por el proxy del parametro "proxy" (host:puerto)
	 * o, si esta vacio, por el ProxySelector por defecto
	 */
	private static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
		URL u = new URL(url);
		Proxy proxy = getProxy();
		URLConnection con = (proxy == null) ? u.openConnection() : u.openConnection(proxy);
		if (!(con instanceof HttpURLConnection)) {
			throw new IOException("URL no HTTP: " + url);
		}
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		con.setUseCaches(false);
		return (HttpURLConnection) con;
	}

	private static Proxy getProxy() throws IOException {
		String value = Parameter.getValue(Parameter.PROXY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String hostPort = value.trim();
		int colon = hostPort.lastIndexOf(':');
		try {
			int port = Integer.parseInt(hostPort.substring(colon + 1));
			return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(hostPort.substring(0, colon), port));
		} catch (RuntimeException e) {
			throw new IOException("Proxy no valido, se espera host:puerto: " + value, e);
		}
	}

	/**
	 * enviar la peticion (con cuerpo si no es null, por POST) y leer la
	 * respuesta
	 */
	private static byte[] send(HttpURLConnection con, byte[] body) throws IOException {
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
		}
		int code = con.getResponseCode();
		if (code < 200 || code > 299) {
			throw new IOException("Respuesta HTTP " + code + " " + con.getResponseMessage() + " de " + con.getURL());
		}
		try (InputStream is = con.getInputStream()) {
			return is.readAllBytes();
		}
	}

	// ---------------------------------------------------------------- hash

	/**
	 * OID de un algoritmo de hash (SHA-1, SHA-256, SHA-384, SHA-512)
	 */
	public static String algorithmID2OID(String algorithmID) {
		for (String[] hash : HASH_OIDS) {
			if (hash[0].equalsIgnoreCase(algorithmID)) {
				return hash[1];
			}
		}
		throw new IllegalArgumentException("Algoritmo de hash no soportado: " + algorithmID);
	}

	/**
	 * nombre del algoritmo de hash de un OID
	 */
	public static String oID2algorithmID(String oid) {
		for (String[] hash : HASH_OIDS) {
			if (hash[1].equals(oid)) {
				return hash[0];
			}
		}
		throw new IllegalArgumentException("OID de hash no soportado: " + oid);
	}

	// ---------------------------------------------------------------- sistema

	public static boolean isWindowsOS() {
		return SystemUtils.getInstance().isWindows();
	}

	/**
	 * fichero elegido en un dialogo como un File normal (no un ShellFolder);
	 * en Windows una ruta UNC (\\servidor\recurso, tambien //servidor/recurso)
	 * se conserva entera, con las dos barras iniciales
	 */
	public static File correctUNCPath(File file) {
		if (file == null || !isWindowsOS()) {
			return file;
		}
		return new File(file.getPath().replace('/', '\\'));
	}

	// ---------------------------------------------------------------- cache del PIN

	public static boolean isPinCacheEnabled() {
		return Parameter.ENABLE_PIN_CACHE;
	}

	/**
	 * la sesion del PIN caduca cuando el fichero de cache tiene mas de
	 * Parameter.MAX_PIN_SESSION ms, o no existe
	 */
	public static boolean isPinSessionExpired() {
		File file = new File(Parameter.CACHE_PROPERTY_FILEPATH);
		if (!file.isFile()) {
			return true;
		}
		return System.currentTimeMillis() - file.lastModified() > Parameter.MAX_PIN_SESSION;
	}

	/**
	 * guardar el PIN cifrado y la contrasena de cifrado (en base64), solo
	 * legible por el usuario
	 */
	public static void createCachePropertyFile(String encryptedPin, String password) throws IOException {
		String encodedPassword = java.util.Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		Properties properties = new Properties();
		properties.setProperty("pin", encryptedPin);
		properties.setProperty("password", encodedPassword);
		File file = new File(Parameter.CACHE_PROPERTY_FILEPATH);
		try (OutputStream os = new FileOutputStream(file)) {
			file.setReadable(false, false);
			file.setWritable(false, false);
			file.setReadable(true, true);
			file.setWritable(true, true);
			properties.store(os, null);
		}
		Parameter.PIN = encryptedPin;
		Parameter.PASSWORD = encodedPassword;
	}

	/**
	 * borrar la cache del PIN
	 */
	public static void deleteCachePropertyFile() {
		File file = new File(Parameter.CACHE_PROPERTY_FILEPATH);
		if (file.exists() && !file.delete()) {
			Tracer.trace("No se puede borrar la cache del PIN: " + file.getPath());
		}
		Parameter.PIN = "undefined";
		Parameter.PASSWORD = "undefined";
	}

	/**
	 * duracion de la sesion del PIN, limitada a Parameter.MAX_PIN_SESSION_ALLOWED
	 */
	public static long getMaxPinSessionAllowed(long maxPinSession) {
		return Math.max(0L, Math.min(maxPinSession, Parameter.MAX_PIN_SESSION_ALLOWED));
	}
}
