package belvadex.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Excepcion con un mensaje traducible. Su clave es el codigo de error.
 */
public class i18nE extends Exception {

	private static final long serialVersionUID = 1L;

	private final i18n.Message m_message;

	public i18nE(i18n.Message message) {
		this(message, null);
	}

	public i18nE(i18n.Message message, Throwable cause) {
		super(message.nemonic(), cause);
		m_message = message;
	}

	/**
	 * codigo de error: la clave del mensaje
	 */
	public String getCode() {
		return m_message.nemonic();
	}

	@Override
	public String getMessage() {
		return explainBasic();
	}

	/**
	 * explicacion basica: el mensaje traducido
	 */
	public String explainBasic() {
		return m_message.translate();
	}

	/**
	 * explicacion detallada: la pila de la causa, o null si no hay causa
	 */
	public String explainDetail() {
		if (getCause() == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		getCause().printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * explicacion basica seguida de la detallada, si la hay
	 */
	public String explain() {
		String detail = explainDetail();
		return (detail == null) ? explainBasic() : explainBasic() + "\n\n" + detail;
	}
}
