package belvadex.lib.utils;

import java.io.UnsupportedEncodingException;

/**
 * Codificacion base64.
 */
public class Base64 {

	/**
	 * decodificar base64; se ignoran los saltos de linea y espacios
	 */
	public static byte[] decode(String b64) {
		return java.util.Base64.getMimeDecoder().decode(b64);
	}

	/**
	 * codificar en base64, en una sola linea
	 * 
	 * @return caracteres ASCII de la codificacion
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * decodificar base64 a un texto con la codificacion indicada
	 */
	public static String decodeString(String b64, String encoding) throws UnsupportedEncodingException {
		return new String(decode(b64), encoding);
	}

	/**
	 * codificar en base64 un texto, con los bytes de la codificacion indicada
	 */
	public static String encodeString(String text, String encoding) throws UnsupportedEncodingException {
		return new String(encode(text.getBytes(encoding)), "US-ASCII");
	}
}
