package belvadex.lib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Textos de la aplicacion en castellano (0) y en euskera (1).
 */
public class i18n {

	private static final int LANG_ES = 0;
	private static final int LANG_EU = 1;

	// ficheros de textos, en el orden de los idiomas
	private static final String[] FILES = { "/resources/i18n/es.properties", "/resources/i18n/eu.properties" };

	// idioma de cada fichero, para los numeros y fechas de los argumentos
	private static final Locale[] LOCALES = { new Locale("es"), new Locale("eu") };

	private static final Properties[] m_texts = new Properties[FILES.length];

	// castellano salvo que el usuario tenga el euskera
	private static volatile int m_lang = "eu".equals(Locale.getDefault().getLanguage()) ? LANG_EU : LANG_ES;

	static {
		for (int i = 0; i < FILES.length; i++) {
			m_texts[i] = new Properties();
			try (InputStream is = i18n.class.getResourceAsStream(FILES[i])) {
				if (is == null) {
					Tracer.trace("No se encuentran los textos " + FILES[i]);
				} else {
					m_texts[i].load(new InputStreamReader(is, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				Tracer.trace("No se pueden cargar los textos " + FILES[i], e);
			}
		}
	}

	/**
	 * mensaje de una clave con sus argumentos
	 * 
	 * @param key clave del texto
	 * @param args argumentos del texto ({0}, {1}...)
	 * @return mensaje, traducido al pedir su texto
	 */
	public static Message get(String key, Object... args) {
		return new Message(key, args);
	}

	public static int getLang() {
		return m_lang;
	}

	/**
	 * cambiar el idioma: 0 castellano, 1 euskera; se ignora cualquier otro valor
	 */
	public static void setLang(int lang) {
		if (lang == LANG_ES || lang == LANG_EU) {
			m_lang = lang;
		}
	}

	/**
	 * Texto identificado por una clave, que se traduce al idioma actual. Se usa
	 * tambien como boton de los dialogos (toString).
	 */
	public static class Message {
		private final String m_key;
		private final Object[] m_args;

		private Message(String key, Object[] args) {
			m_key = key;
			m_args = (args == null) ? new Object[0] : args;
		}

		/**
		 * texto en el idioma actual con los argumentos; la clave si no hay texto
		 */
		public String translate() {
			int lang = m_lang;
			String text = m_texts[lang].getProperty(m_key);
			if (text == null) {
				Tracer.trace("Texto no definido: " + m_key);
				return m_key;
			}
			return new MessageFormat(text, LOCALES[lang]).format(m_args);
		}

		/**
		 * clave del texto
		 */
		public String nemonic() {
			return m_key;
		}

		@Override
		public String toString() {
			return translate();
		}
	}
}
