package belvadex.hiapi;

import static belvadex.hiapi.Elements.Element.INPUT_FILE;
import static belvadex.hiapi.Elements.Element.INPUT_HASH;
import static belvadex.hiapi.Elements.Element.INPUT_INLINE;
import static belvadex.hiapi.Elements.Element.INPUT_NONE;
import static belvadex.hiapi.Elements.Element.INPUT_URL;
import static belvadex.hiapi.Elements.Element.OUTPUT_FILE;
import static belvadex.hiapi.Elements.Element.OUTPUT_FOLDER;
import static belvadex.hiapi.Elements.Element.OUTPUT_INLINE;
import static belvadex.hiapi.Elements.Element.OUTPUT_NONE;

import com.itextpdf.text.pdf.security.MakeSignature;

import belvadex.gui.GUI;
import belvadex.gui.ProgressDialog;
import belvadex.gui.ProgressDialogParam;
import belvadex.gui.SignDialog;
import belvadex.gui.SignDialogEntry;
import javax.swing.SwingWorker;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.CAdES;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.crypto.Des3CbcCipher;
import belvadex.lib.crypto.HASH;
import belvadex.lib.crypto.PAdES;
import belvadex.lib.crypto.XAdES;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.ties.TiesJava6;
import belvadex.lib.utils.Base64;
import belvadex.lib.utils.Filesystem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class HiAPI {

	// instancia compartida, creada bajo demanda
	public static HiAPI m_singleton = null;

	/**
	 * The first call creates the instance and traces the skin name; later calls return that same
	 * instance.
	 */
	public static HiAPI singleton() {
		if (m_singleton == null) {
			m_singleton = new HiAPI();
			Tracer.trace("skin: '" + i18n.get("SKIN_NAME") + "'");
		}
		return m_singleton;
	}

	// parametro *gui
	public static final String PARAM_GUISELECTER = "*gui";

	// donde buscar los datos de un elemento de entrada:
	// file fichero
	// url página http o ftp
	// filechooser cuadro de diálogo de selección de archivo
	// folder carpeta de trabajo
	// inline-hash datos en línea: hash del contenido
	// inline-binary datos en línea: contenido binario
	// inline-text datos en línea: texto
	// none no se proporcionan datos. se usa para determinadas operaciones
	public static final String PARAM_ELEMENT_IN_FILE = "file";

	public static final String PARAM_ELEMENT_IN_URL = "url";

	/**
	 * Neither filechooser value is accepted by addInput or addInputWithAttachment. A chooser is
	 * reached instead by passing "*gui" as a folder argument.
	 */
	public static final String PARAM_ELEMENT_IN_FILECHOOSER = "filechooser";

	public static final String PARAM_ELEMENT_IN_FOLDER = "folder";

	public static final String PARAM_ELEMENT_IN_HASH = "inline-hash";

	public static final String PARAM_ELEMENT_IN_BINARY = "inline-binary";

	public static final String PARAM_ELEMENT_IN_TEXT = "inline-text";

	/**
	 * "none" is also the value of PARAM_ELEMENT_OUT_NONE and PARAM_AdESLEVEL_NOAdES; the argument
	 * position decides the meaning. "file" is shared by input and output the same way.
	 */
	public static final String PARAM_ELEMENT_IN_NONE = "none";

	// donde colocar el resultado de la operación
	// file crear un fichero
	// filechooser cuadro de diálogo de selección de archivo
	// url página http o ftp del servicio de almacenamiento
	// inline en un elemento HTML, solo para determinadas operaciones
	// none no se escribe en ningún lado. se obtiene llamando a getOutputContent
	public static final String PARAM_ELEMENT_OUT_FILE = "file";

	public static final String PARAM_ELEMENT_OUT_FILECHOOSER = "filechooser";

	public static final String PARAM_ELEMENT_OUT_URL = "url";

	public static final String PARAM_ELEMENT_OUT_FOLDER = "folder";

	public static final String PARAM_ELEMENT_OUT_INLINE = "inline";

	public static final String PARAM_ELEMENT_OUT_NONE = "none";

	// tipos de firmas
	public static final String PARAM_SIGN_CAdES_SIGN_ATTACHED = "cades-sign-attached";

	public static final String PARAM_SIGN_CAdES_COSIGN_ATTACHED = "cades-cosign-attached";

	/**
	 * Callers must pass these strings exactly as written, because they are matched with
	 * case-sensitive equals.
	 */
	public static final String PARAM_SIGN_CAdES_COSIGN_DETTACHED = "cades-cosign-dettached";

	public static final String PARAM_SIGN_CAdES_SIGN_DETTACHED = "cades-sign-dettached";

	public static final String PARAM_SIGN_XAdES_SIGN_DETTACHED = "xades-sign-dettached";

	public static final String PARAM_SIGN_XAdES_SIGN_ENVELOPING = "xades-sign-enveloping";

	public static final String PARAM_SIGN_XAdES_COUNTERSIGN_ENVELOPING = "xades-countersign-enveloping";

	public static final String PARAM_SIGN_XAdES_COSIGN_ENVELOPED = "xades-cosign-enveloped";

	public static final String PARAM_SIGN_CMS_COSIGN_DETTACHED = "cms-cosign-dettached";

	public static final String PARAM_SIGN_PDF = "pdf";

	public static final String PARAM_SIGN_PDF_TSA = "pdf-timestamped";

	public static final String PARAM_SIGN_PADES = "pades";

	public static final String PARAM_SIGN_PADES_TSA = "pades-timestamped";

	public static final String PARAM_SIGN_FACTURAE = "facturae";

	// tipos de firmas AdES
	public static final String PARAM_AdESLEVEL_NOAdES = "none";

	public static final String PARAM_AdESLEVEL_BES = "bes";
	
	public static final String PARAM_AdESLEVEL_T = "t";

	public static final String PARAM_AdESLEVEL_C = "c";

	public static final String PARAM_AdESLEVEL_X = "x";

	public static final String PARAM_AdESLEVEL_XL = "xl";

	// verificacion
	public static final String PARAM_VERIFY_CMS_ATTACHED = "cms-verify-attached";
	
	/**
	 * For attached verification the content is inside the signature. For dettached verification
	 * each element needs the content as its attached input.
	 */
	public static final String PARAM_VERIFY_CMS_DETTACHED = "cms-verify-dettached";

	// almacenamiento de certificados
	private CertKeyStore m_cryptoStore;

	// certificado de firma
	private CertKey m_ck = null;

	// elementos de entrada y salida
	private Elements m_elements;

	// resultado de la ultima operacion
	private i18nE m_lastError;

	// nivel de firma AdES
	private int m_AdESLevel;

	/**
	 * constructor
	 */
	public HiAPI() {
		// A new instance starts with an empty element list, no certificate, no error and AdES
		// level 0.
		m_cryptoStore = new CertKeyStore();
		m_elements = new Elements();
		m_lastError = null;
	}

	/**
	 * obtener último error producido
	 * 
	 * @return cadena con código de error
	 */
	public String getLastError() {
		// null means the last reporting call succeeded, or none has run yet.
		if (m_lastError == null) {
			return null;
		}

		return m_lastError.getCode();
	}

	/**
	 * obtener información de un fichero
	 * 
	 * @param filename
	 *            nomrbe del fichero
	 * @param field
	 *            lo que se desea obtener [size]
	 * @return cadena, interpretable por el llamante, con la información
	 *         solicitada o null si no se solicita información
	 */
	public String getFileInfo(String filename, String field) {
		if ((filename == null) || (field == null)) {
			return null;
		}

		// Only "size" is understood. A missing file gives "-1"; otherwise the result is the length
		// in bytes as a decimal string, so a 2048-byte file gives "2048". Any other field gives
		// null.
		if (field.equals("size")) {
			if (!new File(filename).exists()) {
				return "-1";
			}
			
			return new File(filename).length() + "";
		}

		return null;
	}

	/**
	 * setear el resultado de una operación
	 * 
	 * @param le
	 *            error de la operación
	 * @return true si la operación fue exitosa o false si se lanzo una
	 *         excepción
	 */
	private boolean setError(i18nE le) {
		// Every operation that reports through here overwrites the previous error, success
		// included. A non-null error is also shown with GUI.showException before false is
		// returned.
		m_lastError = le;

		if (le == null) {
			return true;
		}

		GUI.showException(le);

		return false;
	}

	/**
	 * modificar valor de parámetro
	 * 
	 * @param key
	 *            nombre del parámetro
	 * @param value
	 *            valor del parámetro
	 */
	public void setOption(String key, String value) {
		// Options live in Parameter, not in this instance, so they are shared with every HiAPI.
		Parameter.set(key, value);
	}

	/**
	 * obtener valor de parámetro
	 * 
	 * @param key
	 *            nombre del parámetro
	 */
	public String getOption(String key) {
		return Parameter.getValue(key);
	}

	/**
	 * abrir almacén de certificados PKCS12
	 * 
	 * @param pkcs12path
	 *            ruta del fichero
	 * @param password
	 *            contraseña
	 * @return true si todo fue satisfacterio
	 */
	public boolean setCryptoStorePkcs12(String pkcs12path, String password) {
		try {
			Tracer.trace("applet::setCryptoStorePkcs12::" + pkcs12path);

			try {
				byte[] p12 = Filesystem.readFileContents(pkcs12path);

				m_cryptoStore.useKeyStorePKCS12(p12, password);

				// cargar todos los certificados validos para firmar
				List<CertKey> list = m_cryptoStore.filterCertificates(null,
						true, true);

				// seleccionar el primer certificado
				m_ck = list.get(0);
			} catch (Exception ex) {
				// Every failure is reported as ERR_CANNOTOPENFILE_FILENAME for the path. This
				// includes a store where no certificate passes the filter, since list.get(0) then
				// throws. m_ck keeps its previous value.
				throw new i18nE(i18n.get("ERR_CANNOTOPENFILE_FILENAME", pkcs12path), ex);
			}

			return setError(null);
		} catch (i18nE ex) {
			return setError(ex);
		}
	}

	/**
	 * abrir todos los almacén de certificados disponibles y seleccionar el
	 * certificado de firma
	 * 
	 * @return true si todo fue satisfacterio
	 */
	public boolean setCryptoStoreAuto() {
		try {
			// On success the chosen certificate replaces any one loaded earlier with
			// setCryptoStorePkcs12.
			Tracer.trace("core::setCryptoStoreAuto");

			// permitir usar alguno del os almacenes predefinidos
			m_ck = GUI.autoSelectCertificate(m_cryptoStore);

			return setError(null);
		} catch (i18nE ex) {
			return setError(ex);
		}
	}

	/**
	 * eliminar todos los elementos de entrada
	 */
	public void clearInputs() {
		// Replacing the list also drops every output. getOutputCount returns 0 afterwards, and
		// earlier indexes no longer apply.
		Tracer.trace("core::clearInputs");

		// nueva lista vacia
		m_elements = new Elements();
	}

	/**
	 * añadir dato de entrada 'attached'
	 * 
	 * @param in_content_type
	 *            indica donde buscar el valor de in_content. ver PARAM_ELEMENT_*
	 * @param in_content
	 *            donde buscar los datos
	 * @param in_attached_content_type
	 *            indica donde buscar el valor de in_attached_content. ver
	 *            PARAM_ELEMENT_*
	 * @param in_attached_content
	 *            donde buscar los datos adjuntos
	 * @param out_content_type
	 *            donde colocar el resultado, debe ser none
	 * @param out_content
	 *            parametro del out_content_type
	 * @param reserved
	 *            reservado para usos futuros
	 * @return true si la operaciones fue satisfactoria
	 */
	public boolean addInputWithAttachment(String in_content_type,
			String in_content, String in_attached_content_type,
			String in_attached_content, String out_content_type,
			String out_content, String reserved) {
		try {
			// la salida solo puede ser none
			if (!out_content_type.equals(PARAM_ELEMENT_OUT_NONE)) {
				// Output must be none, so the result is read later with getOutputContent.
				// inline-hash and none are refused for both the main and the attached source. All
				// three type arguments must be non-null, because only i18nE is turned into a false
				// return.
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						"outtype should be "
								+ PARAM_ELEMENT_OUT_NONE
								+ " in ::addInputWithAttachment call"));
			}

			// no se acepta none o hash
			if (in_content_type.equals(PARAM_ELEMENT_IN_HASH)
					|| in_content_type.equals(PARAM_ELEMENT_IN_NONE)) {
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						"indatatype cannot be none or hash"));
			}

			// no se acepta none o hash
			if (in_attached_content_type.equals(PARAM_ELEMENT_IN_HASH)
					|| in_attached_content_type.equals(PARAM_ELEMENT_IN_NONE)) {
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						"attachedindatatype cannot be none or hash"));
			}

			// contiene todos los datos del elemento
			// constructOutputNone sirve para crear un elemento 'attached'
			Elements.Element element = m_elements.create().constructOutputNone();

			// donde buscar el dato
			if (in_content_type.equals(PARAM_ELEMENT_IN_FILE)) {
				// url, folder and filechooser are not accepted for either source in this call.
				element.constructInputFile(in_content);
			} else if (in_content_type.equals(PARAM_ELEMENT_IN_BINARY)) {
				element.constructInputInlineBin(in_content);
			} else if (in_content_type.equals(PARAM_ELEMENT_IN_TEXT)) {
				element.constructInputInlineString(in_content);
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						"indatatype cannot be " + in_content_type));
			}

			// donde buscar el dato adjunto
			if (in_attached_content_type.equals(PARAM_ELEMENT_IN_FILE)) {
				element.constructAttachedInputFile(in_attached_content);
			} else if (in_attached_content_type
					.equals(PARAM_ELEMENT_IN_BINARY)) {
				element.constructAttachedInputInlineBin(in_attached_content);
			} else if (in_attached_content_type.equals(PARAM_ELEMENT_IN_TEXT)) {
				element.constructAttachedInputInlineString(in_attached_content);
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						"attachedindatatype cannot be " + in_attached_content_type));
			}

			// no escribir ningun fichero aqui
			m_elements.add(element);

			return setError(null);
		} catch (i18nE ex) {
			return setError(ex);
		}
	}

	/**
	 * añadir dato de entrada para la operación
	 * 
	 * @param in_content_type
	 *            indica donde buscar el valor de in_content. ver PARAM_ELEMENT_*
	 * @param in_content
	 *            donde buscar los datos
	 * @param out_content_type
	 *            donde colocar el resultado. ver PARAM_ELEMENT_*
	 * @param out_content
	 *            parametro del out_content_type
	 * @param inputConfig
	 *            opciones especificas del elemento
	 * @return true si la operaciones fue satisfactoria
	 */
	public boolean addInput(String in_content_type, String in_content,
			String out_content_type, String out_content,
			Map<String, String> inputConfig) {

		try {
			// buscar los datos en una url
			if (PARAM_ELEMENT_IN_URL.equals(in_content_type)) {
				// escribir el resultado en un fichero
				if (out_content_type.equals(PARAM_ELEMENT_OUT_FILE)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputUrl(in_content)
							.constructOutputFile(out_content)
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// devolver el resultado en una variable
				else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputUrl(in_content)
							.constructOutputInline()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// no escribir el resultado, se obtiene despues con
				// getOutputContent
				else if (PARAM_ELEMENT_OUT_NONE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputUrl(in_content)
							.constructOutputNone()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				else {
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}
			}

			// buscar los datos en un archivo
			else if (PARAM_ELEMENT_IN_FILE.equals(in_content_type)) {
				// escribir el resultado en un fichero
				if (PARAM_ELEMENT_OUT_FILE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputFile(in_content)
							.constructOutputFile(out_content)
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// devolver el resultado en una variable
				else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputFile(in_content)
							.constructOutputInline()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// no escribir el resultado, se obtiene despues con
				// getOutputContent
				else if (PARAM_ELEMENT_OUT_NONE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputFile(in_content)
							.constructOutputNone()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				else {
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}
			}

			// los datos a procesar se proporcionan ya en todo su hash, no estan
			// en este ordenador
			else if (PARAM_ELEMENT_IN_HASH.equals(in_content_type)) {
				// A hash input cannot use output none.
				if (PARAM_ELEMENT_OUT_FILE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputHash(in_content)
							.constructOutputFile(out_content)
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// devolver el resultado en una variable
				else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputHash(in_content)
							.constructOutputInline()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				else {
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}
			}

			// los datos a procesar se proporcionan en el parametro de esta
			// misma llamada
			else if (PARAM_ELEMENT_IN_BINARY.equals(in_content_type)) {
				// escribir el resultado en un fichero
				if (PARAM_ELEMENT_OUT_FILE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineBin(in_content)
							.constructOutputFile(out_content)
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// devolver el resultado en una variable
				else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineBin(in_content)
							.constructOutputInline()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// no escribir el resultado, se obtiene despues con
				// getOutputContent
				else if (PARAM_ELEMENT_OUT_NONE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineBin(in_content)
							.constructOutputNone()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				} else {
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}
			}

			// los datos a procesar se proporcionan en el parametro de esta
			// misma llamada en formato texto
			else if (PARAM_ELEMENT_IN_TEXT.equals(in_content_type)) {
				// escribir el resultado en un fichero
				if (PARAM_ELEMENT_OUT_FILE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineString(in_content)
							.constructOutputFile(out_content)
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// devolver el resultado en una variable
				else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineString(in_content)
							.constructOutputInline()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				}

				// no escribir el resultado, se obtiene despues con
				// getOutputContent
				else if (PARAM_ELEMENT_OUT_NONE.equals(out_content_type)) {
					// no buscar datos adjuntos
					m_elements.add(m_elements.create()
							.constructInputInlineString(in_content)
							.constructOutputNone()
							.constructInputConfig(inputConfig)
							.constructAttachedInputNone());
				} else {
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}
			}

			// la carpeta contiene fichero a procesar
			else if (PARAM_ELEMENT_IN_FOLDER.equals(in_content_type)) {
				// resultado a otro directorio o en una variable
				if ((!PARAM_ELEMENT_OUT_FOLDER.equals(out_content_type))
						&& (!PARAM_ELEMENT_OUT_INLINE.equals(out_content_type))) {
					// "*gui" as in_content opens a folder chooser. As out_content it does so only
					// when the output type is folder.
					throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
							in_content_type + "," + in_content + ","
									+ out_content_type + "," + out_content));
				}

				// obtener la carpeta de entrada dado el parametro *gui
				String folder = (in_content.equals(PARAM_GUISELECTER)) ? GUI
						.selectInputFolder() : in_content;

				// obtener la carpeta destino dado el parametro *gui
				String f2 = ((PARAM_ELEMENT_OUT_FOLDER.equals(out_content_type)
						&& (PARAM_GUISELECTER.equals(out_content)))) ? GUI
						.selectOutputFolder() : out_content;

				// todos los ficheros dentro del directorio
				ArrayList<Elements.Element> list;
				// An empty folder fails with ERR_NOFILESSELECTED and adds nothing.
				list = m_elements.createFromFolder(folder);
				if (list.size() == 0) {
					throw new i18nE(i18n.get("ERR_NOFILESSELECTED"));
				}

				// actualizar destino y los datos adjuntos
				for (Elements.Element e : list) {
					// Folder elements receive no inputConfig. With inline output, out_content is
					// ignored.
					if (PARAM_ELEMENT_OUT_FOLDER.equals(out_content_type)) {
						m_elements.add(e.constructOutputFolder(f2)
								.constructAttachedInputNone());
					} else if (PARAM_ELEMENT_OUT_INLINE.equals(out_content_type)) {
						// no buscar datos adjuntos
						m_elements.add(e.constructOutputInline()
								.constructAttachedInputNone());
					}
				}
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",
						in_content_type + "," + in_content + ","
								+ out_content_type + "," + out_content));
			}

			return setError(null);
		} catch (i18nE ex) {
			return setError(ex);
		}
	}

	/**
	 * obtener el número de resultados de una operación
	 * 
	 * @return 0 si no hay ningún resultado
	 */
	public int getOutputCount() {
		Tracer.trace("core::getOutputCount");

		// This counts elements, one per added input or one per file for folder input, whether or
		// not any output exists yet.
		return m_elements.size();
	}

	/**
	 * obtener el nombre del fichero de entrada de un elemento
	 * 
	 * @param index
	 *            indice del elemento
	 * @return nombre del fichero de entrada del elemento
	 */
	public String getOutputReferenceFile(int index) {
		Tracer.trace("core::getOutputReferenceFile::" + index);

		// This can be null for inputs that have no file. Exceptions from an invalid index are not
		// caught here.
		return m_elements.get(index).m_inputFilename;
	}

	/**
	 * obtener el contenido de salida como cadena
	 * 
	 * @param index
	 *            indice del elemento
	 * @param asBase64
	 *            true si el resultado es binario
	 * @return contenido de salida o "error" si falla
	 */
	public String getOutputContent(int index, boolean asBase64) {
		Tracer.trace("core::getOutputContent::" + index + "::" + asBase64);

		try {
			Elements.Element e = m_elements.get(index);
			// The flag is stored on the element, so it also applies to later reads of the same
			// index. Any failure, including a bad index, returns "error" and leaves the last error
			// untouched.
			e.setBinaryResult(asBase64);
	
			return e.getOutputInlineContent();
		} catch (Exception ex) {
			return "error";
		}
		
	}

	/**
	 * obtener el contenido de salida
	 * 
	 * @param index
	 *            indice del elemento
	 * @return contenido de salida o null si hay error
	 */
	public byte[] getOutputContentAsByteArray(int index) {
		Tracer.trace("core::getOutputContentAsByteArray::" + index);

		try {
			Elements.Element e = m_elements.get(index);
			// This forces the binary flag on the element until another read changes it. Failures
			// are traced and return null without touching the last error.
			e.setBinaryResult(true);

			return e.getOutputInlineContentAsByteArray();
		} catch (Exception e) {
			Tracer.trace("error", e);
			return null;
		}
	}

	/**
	 * indicar el nivel de firmas CAdES o XAdES
	 * 
	 * @param AdESLevel
	 *            PARAM_AdESLEVEL_NOAdES, PARAM_AdESLEVEL_BES,
	 *            PARAM_AdESLEVEL_T, PARAM_AdESLEVEL_C, PARAM_AdESLEVEL_X o
	 *            PARAM_AdESLEVEL_XL
	 * 
	 * @return true si la operacion se produjo correctamente
	 */
	public boolean signSetAdESLevel(String AdESLevel) {
		try {
			Tracer.trace("core::signSetAdESLevel::" + AdESLevel);

			// nivel de firma
			if (AdESLevel.equals(PARAM_AdESLEVEL_NOAdES)) {
				// Levels map in order to 0 through 5: none, bes, t, c, x, xl. The number goes
				// unchanged to the CAdES and XAdES signers. Until this is called the level is 0,
				// the same as none. An unknown name throws and keeps the previous level.
				m_AdESLevel = 0;
			} else if (AdESLevel.equals(PARAM_AdESLEVEL_BES)) {
				m_AdESLevel = 1;
			} else if (AdESLevel.equals(PARAM_AdESLEVEL_T)) {
				m_AdESLevel = 2;
			} else if (AdESLevel.equals(PARAM_AdESLEVEL_C)) {
				m_AdESLevel = 3;
			} else if (AdESLevel.equals(PARAM_AdESLEVEL_X)) {
				m_AdESLevel = 4;
			} else if (AdESLevel.equals(PARAM_AdESLEVEL_XL)) {
				m_AdESLevel = 5;
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDADESLEVEL_PARAMETERS", AdESLevel));
			}

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		}
	}

	/**
	 * firmar un xml en modo enveloped sobre un nodo
	 * 
	 * @param documentXML
	 *            documento XML
	 * @param documentNodeToSign
	 *            nodo a firmar
	 * @param documentNodeToInsert
	 *            nodo donde insertar la firma
	 * @param canonicalizationMethod
	 *            metodo de canonicalizacion
	 * @return el documento firmado o null si hay error
	 */
	public String signXAdESEnvelopedSelectNode(String documentXML,
			String documentNodeToSign, String documentNodeToInsert,
			String canonicalizationMethod) {
		return signXAdESEnvelopedSelectNode(documentXML, documentNodeToSign,
				documentNodeToInsert, canonicalizationMethod, null);
	}

	/**
	 * firmar un xml en modo enveloped sobre un nodo
	 * 
	 * @param documentXML
	 *            documento XML
	 * @param documentNodeToSign
	 *            nodo a firmar
	 * @param documentNodeToInsert
	 *            nodo donde insertar la firma
	 * @param canonicalizationMethod
	 *            metodo de canonicalizacion
	 * @param documentXMLEncoding
	 *            codificacion del documento
	 * @return el documento firmado o null si hay error
	 */
	public String signXAdESEnvelopedSelectNode(String documentXML,
			String documentNodeToSign, String documentNodeToInsert,
			String canonicalizationMethod, String documentXMLEncoding) {
		try {
			Tracer.trace("core::signXAdESEnvelopedSelectNode::"
					+ documentNodeToSign + "," + documentNodeToInsert + ","
					+ canonicalizationMethod + "," + documentXMLEncoding);

			// configurar la firma
			XAdES xades = new XAdES();
			// The certificate and level current at call time are used. The single node is wrapped
			// in a one-element array for the signer.
			xades.setAdESLevel(m_AdESLevel);
			xades.setSigningCert(m_ck);

			// hacer la firma
			String doc = xades.signXAdESEnvelopedSelectNode(documentXML,
					new String[] { documentNodeToSign }, documentNodeToInsert,
					canonicalizationMethod, documentXMLEncoding);

			setError(null);

			return doc;
		} catch (i18nE e) {
			setError(e);
			return null;
		} catch (Exception e) {
			// Exceptions other than i18nE are reported as ERR_CANNOTCREATESIGNATURE. Both paths
			// return null.
			setError(new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), e));
			return null;
		}
	}

	/**
	 * firmar un xml codificado en base64 en modo enveloped sobre un nodo
	 * 
	 * @param documentXMLBase64
	 *            documento XML en base64
	 * @param documentNodeToSign
	 *            nodo a firmar
	 * @param documentNodeToInsert
	 *            nodo donde insertar la firma
	 * @param canonicalizationMethod
	 *            metodo de canonicalizacion
	 * @param documentXMLEncoding
	 *            codificacion del documento
	 * @return el documento firmado en base64 o null si hay error
	 */
	public String signXAdESEnvelopedSelectNodeBase64(String documentXMLBase64,
			String documentNodeToSign, String documentNodeToInsert,
			String canonicalizationMethod, String documentXMLEncoding) {
		try {
			Tracer.trace("core::signXAdESEnvelopedSelectNodeBase64::"
					+ documentNodeToSign + "," + documentNodeToInsert + ","
					+ canonicalizationMethod + "," + documentXMLEncoding);

			// decodificar de base64 a la codificación nativa del documento
			String documentXML = Base64.decodeString(documentXMLBase64,
					documentXMLEncoding);

			// firmar
			String signedDocumentXML = signXAdESEnvelopedSelectNode(documentXML,
					documentNodeToSign, documentNodeToInsert,
					canonicalizationMethod, documentXMLEncoding);
			// The inner call has already recorded and shown the error, so it is not reported
			// twice.
			if (signedDocumentXML == null) {
				// error ya tratado
				return null;
			}

			// codificar el resultado en base64
			String signatureBase64 = Base64.encodeString(
					signedDocumentXML, "UTF-8");

			// The input is decoded with documentXMLEncoding, but the returned Base64 always
			// encodes UTF-8 bytes, whatever that encoding was.
			return signatureBase64;
		} catch (UnsupportedEncodingException e) {
			setError(new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), e));
			return null;
		} catch (Exception e) {
			setError(new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), e));
			return null;
		}
	}

	/**
	 * cifrar todos los ficheros con el mismo password
	 * 
	 * @param password
	 *            * para mostrar un cuadro de diálogo
	 * @return true si la operacion se produjo correctamente
	 */
	public boolean cipher(String password) {
		try {
			Tracer.trace("core::cipher::*");

			// obtener un password
			if (password.equals(PARAM_GUISELECTER)) {
				// "*gui" opens a password prompt; any other value is used as given. The same
				// password applies to every element.
				password = GUI.askPassword(i18n.get("GUI_CIPHERDECIPHERPASSWORD").translate());
			}

			// comprobar los tipos de entrada, adjunto y salida
			m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE);

			// cifrar cada elemento
			Des3CbcCipher cyp = new Des3CbcCipher();
			try {
				// cada elemento
				for (Elements.Element e : m_elements.getElements()) {
					// codificar resultado en base64
					e.setBinaryResult(true);

					InputStream is = e.getInputContentAsStream();

					// intentar codificar en UTF-8
					if (e.getInputType() == INPUT_INLINE) {
						// Inline text is decoded with the platform default charset and re-encoded
						// as UTF-8 before ciphering. On a UTF-8 platform the bytes are unchanged.
						// With a single-byte default charset, the byte for "ñ" becomes the two
						// bytes C3 B1.
						if (e.getInputDataIsOnlineText()) {

							byte[] inputBytes = e.getInputContentAsByteArray();

							String s = new String(inputBytes);

							byte[] inputUtf8 = s.getBytes("UTF-8");

							is = new ByteArrayInputStream(inputUtf8);
						}
					}

					OutputStream os = e.getOutputStreamForWriting();

					// realizar el cifrado
					cyp.cipher(password, is, os);
				}
			} catch (Exception e1) {
				// A failure on any element ends the loop. Elements already processed keep their
				// output.
				throw new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"), e1);
			}

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		}
	}

	/**
	 * descifrar todos los ficheros con el mismo password
	 * 
	 * @param password
	 *            * para mostrar un cuadro de diálogo
	 * @return true si la operacion se produjo correctamente
	 */
	public boolean decipher(String password) {
		try {
			Tracer.trace("core::decipher::*");

			// obtener un password
			if (password.equals(PARAM_GUISELECTER)) {
				password = GUI.askPassword(i18n.get("GUI_CIPHERDECIPHERPASSWORD").translate());
			}

			// comprobar los tipos de entrada, adjunto y salida
			m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE);

			// descifrar cada elemento
			Des3CbcCipher cyp = new Des3CbcCipher();
			try {
				// cada elemento
				for (Elements.Element e : m_elements.getElements()) {
					// No re-encoding happens here, so deciphering inline text yields the UTF-8
					// bytes that cipher produced.
					InputStream is = e.getInputContentAsStream();

					OutputStream os = e.getOutputStreamForWriting();

					// realizar el descifrado
					cyp.decipher(password, is, os);
				}
			} catch (Exception ex) {
				throw new i18nE(i18n.get("ERR_CANNOTDECIPHERDOCUMENT"), ex);
			}

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		}
	}

	/**
	 * obtener el hash de los documentos
	 * 
	 * @return true si la operacion se produjo correctamente
	 */
	public boolean hash() {
		try {
			Tracer.trace("core::hash");

			// comprobar los tipos de entrada, adjunto y salida
			m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE);

			// calcular el hash de cada elemento
			try {
				// cada elemento
				for (Elements.Element e : m_elements.getElements()) {
					// The digest algorithm is the signature-hashalgo parameter, read through
					// Parameter for each element. A value set earlier with setOption applies here.
					InputStream is = e.getInputContentAsStream();

					OutputStream os = e.getOutputStreamForWriting();
					e.setBinaryResult(true);

					// calcular el hash
					HASH.hash(is, os, Parameter.getValue("signature-hashalgo"));
				}
			} catch (Exception ex) {
				throw new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"), ex);
			}

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		}
	}

	/**
	 * verificar una firmas
	 * 
	 * @param verifyType
	 *            tipo de firmas a verificar, ver PARAM_VERIFY_*
	 */
	public boolean verify(String verifyType) {
		try {
			Tracer.trace("core::verify::" + verifyType);

			// comprobar los tipos de entrada, adjunto y salida
			if (verifyType.equals(PARAM_VERIFY_CMS_ATTACHED)) {
				// Attached verification needs no attached input and produces no output. Detached
				// verification needs a second source for each element, which only
				// addInputWithAttachment provides, since addInput always sets the attached input
				// to none.
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_NONE);
			} else if (verifyType.equals(PARAM_VERIFY_CMS_DETTACHED)) {
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_FILE | INPUT_INLINE, OUTPUT_NONE);
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDVERIFYOPERATION_PARAMETERS",
						verifyType));
			}

			// verificar todas las firmas
			try {
				// instanciar verificador CMS
				CAdES cades = new CAdES();

				// verificar cada uno de los elementos
				for (Elements.Element e : m_elements.getElements()) {
					// verificar cades con contenido adjuntado
					if (verifyType.equals(PARAM_VERIFY_CMS_ATTACHED)) {
						// el contenido va dentro de la firma, no hay datos
						// adjuntos
						cades.verifyCMS(e.getInputContentAsByteArray(), null);
					} else if (verifyType.equals(PARAM_VERIFY_CMS_DETTACHED)) {
						// The element's own input is the signature and its attached input is the
						// signed content.
						cades.verifyCMS(e.getInputContentAsByteArray(),
								e.getAttachedInputContentAsByteArray());
					}
				}
			} catch (Exception e) {
				// Verification stops at the first element that fails. The caller gets only an
				// overall true or false, with no per-element result.
				throw new i18nE(i18n.get("ERR_CANNOTVERIFYDOCUMENT"), e);
			}

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		}
	}

	/**
	 * firmar todos los ficheros en el almacén
	 * 
	 * @return true si la operacion se produjo correctamente
	 */
	public boolean sign(String signatureOperation) {
		// dialog de progreso (las ejecuciones masivas requieren de un cuadro de
		// progreso de la operación en el cliente)
		final ProgressDialog dlg = new ProgressDialog();

		try {
			Tracer.trace("core::sign::" + signatureOperation);

			// tipo de la firma procesada
			int signatureType = SignDialogEntry.EXTRACT_NONE;

			// la firma attached se incluirá dentro de una caja ENVELOPE
			// con lo cual se producen dos copias del documento origen,
			// así que es importante que el documento origen sea pequeño
			if (PARAM_SIGN_CAdES_SIGN_ATTACHED.equals(signatureOperation)) {
				// Before anything is shown or signed, every element is checked against the allowed
				// input, attached-input and output kinds. The arguments are bit masks joined with
				// |. An unknown operation name fails before any dialog appears.
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_CAdES_COSIGN_ATTACHED
					.equals(signatureOperation)) {
				// signatureType is used only for the preview dialog entries. Operations that add a
				// first signature leave it at EXTRACT_NONE, while co-, counter-, PDF and facturae
				// signatures set an EXTRACT_* kind.
				signatureType = SignDialogEntry.EXTRACT_CAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_CAdES_COSIGN_DETTACHED
					.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_CAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_CAdES_SIGN_DETTACHED
					.equals(signatureOperation)) {
				// Detached CAdES and detached XAdES are the only operations that also accept
				// INPUT_HASH.
				m_elements.matches(INPUT_FILE | INPUT_HASH | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_CMS_COSIGN_DETTACHED
					.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_CAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_XAdES_SIGN_DETTACHED
					.equals(signatureOperation)) {
				m_elements.matches(INPUT_FILE | INPUT_HASH | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_XAdES_SIGN_ENVELOPING
					.equals(signatureOperation)) {
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_XAdES_COUNTERSIGN_ENVELOPING
					.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_XAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_XAdES_COSIGN_ENVELOPED
					.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_XAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_PDF.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_PDF_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_PDF_TSA.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_PDF_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else if (PARAM_SIGN_PADES.equals(signatureOperation) | 
					PARAM_SIGN_PADES_TSA.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_PAdES_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
				
			} else if (PARAM_SIGN_FACTURAE.equals(signatureOperation)) {
				signatureType = SignDialogEntry.EXTRACT_FACTURAE_SIGNATURES;
				m_elements.matches(INPUT_FILE | INPUT_INLINE, INPUT_NONE, OUTPUT_FILE | OUTPUT_INLINE | OUTPUT_FOLDER);
			} else {
				throw new i18nE(i18n.get("ERR_INVALIDSIGNATUREOPERATION_PARAMETERS",
						signatureOperation));
			}

			// mostrar un dialogo previo a la firma
			if (Parameter.isOn("dlgsign-show")) {
				// instanciar
				SignDialog sd = new SignDialog();

				// cada uno de los elementos a agregar
				for (Elements.Element e : m_elements.getElements()) {
					// datos en memoria
					if (e.getInputType() == INPUT_INLINE) {
						// indicar si los datos son texto
						if (e.m_inputDataIsOnlineText) {
							// Inline entries pass their raw bytes plus a flag telling the dialog
							// whether the bytes are text.
							sd.addSignatureEntry(new SignDialogEntry(
									signatureType, e.m_inputBin, true));
						} else {
							sd.addSignatureEntry(new SignDialogEntry(
									signatureType, e.m_inputBin, false));
						}

						continue;
					}

					// hash directamente
					else if (e.getInputType() == INPUT_HASH) {
						sd.addSignatureEntry(new SignDialogEntry(signatureType,
								e.m_inputBin, false));

						continue;
					}

					// fichero
					else if (e.getInputType() == INPUT_FILE) {
						sd.addSignatureEntry(new SignDialogEntry(signatureType,
								new File(e.getInputFilename())));

						continue;
					}

					// url: el contenido descargado
					else if (e.getInputType() == INPUT_URL) {
						try {
							// URL content is read here for the preview. Any failure becomes
							// ERR_CANNOTCREATESIGNATURE, and no element is signed.
							sd.addSignatureEntry(new SignDialogEntry(signatureType,
									e.getInputContentAsByteArray(), false));
						} catch (Exception ex) {
							throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), ex);
						}

						continue;
					}
				}

				// el certificado de firma
				sd.setSigningCertificate(m_ck);

				// mostrar el cuadro de firmas
				if (!sd.doModal()) {
					// Refusing the preview aborts the whole batch before any element is signed.
					throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
				}
			}

			// la firma se realiza mediante un worker, que devuelve la
			// excepcion producida o null
			class DataWorker extends SwingWorker<Exception, Void> {

				/**
				 * This runs off the event thread. Failures are returned rather than thrown, so
				 * dw.get() hands back the original i18nE with its own code. SwingWorker would
				 * otherwise wrap a thrown exception in an ExecutionException.
				 */
				@Override
				protected Exception doInBackground() throws Exception {
					try {
						// cargar el dialog para permitir cancelarlo
						dlg.setup(m_elements.getElements().size(), this);

						// asegurarse que la posicion del cuadro es la correcta
						dlg.toFront();
						dlg.repaint();
						dlg.pack();

						// instancia para CAdES
						CAdES cades = new CAdES();
						// One CAdES, one XAdES and one PAdES instance serve the whole batch.
						// Certificate and AdES level are fixed as they were when sign() was
						// called. PAdES receives no AdES level.
						cades.setAdESLevel(m_AdESLevel);
						cades.setSigningCert(m_ck);

						// instancia para XAdES
						XAdES xades = new XAdES();
						xades.setAdESLevel(m_AdESLevel);
						xades.setSigningCert(m_ck);

						// instancia para PDF
						PAdES pades = new PAdES();
						pades.setSigningCert(m_ck);

						// procesar todos los datos
						int count = 0;
						// Elements are signed in list order, and the first failure ends the loop.
						// Elements before it already hold their output, and later ones are left
						// untouched.
						for (Elements.Element e : m_elements.getElements()) {
							// nombre a mostrar en el dialog
							String n = "Data";
							// Inputs without a filename, such as inline, hash or URL data, are
							// shown as "Data".
							if (e.m_inputFilename != null) {
								n = new File(e.m_inputFilename).getName();
							}

							// actualizar el progreso
							firePropertyChange("progress", null,
									new ProgressDialogParam(count, n));

							// permitir interactuar
							if (!Parameter.isOn("option-waitprogressdialog")) {
								// Unless option-waitprogressdialog is on, each element waits one
								// second before signing so the dialog can be seen and used. Ten
								// elements add about ten seconds.
								Thread.sleep(1000);
							}

							Tracer.trace("core::sign::element:: " + e.toString());

							// el resultado de la firma
							byte[] output = null;

							// extension por defecto y tipo del resultado
							if (PARAM_SIGN_CAdES_SIGN_ATTACHED
									.equals(signatureOperation)) {
								// Each operation sets a default extension and whether the result
								// is binary before prepare() runs for the element. CAdES and PDF
								// results are binary; XAdES results are text.
								e.constructDefaultExtension(null, "cades")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_CAdES_COSIGN_ATTACHED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "cades")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_CAdES_SIGN_DETTACHED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "cades")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_CAdES_COSIGN_DETTACHED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "cades")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_XAdES_SIGN_DETTACHED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "xades")
										.setBinaryResult(false);
							} else if (PARAM_SIGN_XAdES_SIGN_ENVELOPING
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "xades")
										.setBinaryResult(false);
							} else if (PARAM_SIGN_XAdES_COUNTERSIGN_ENVELOPING
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "xades")
										.setBinaryResult(false);
							} else if (PARAM_SIGN_XAdES_COSIGN_ENVELOPED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "xades")
										.setBinaryResult(false);
							} else if (PARAM_SIGN_PADES
									.equals(signatureOperation)) {
								e.constructDefaultExtension("pdf", "pdf")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_PADES_TSA
									.equals(signatureOperation)) {
								e.constructDefaultExtension("pdf", "pdf")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_PDF
									.equals(signatureOperation)) {
								e.constructDefaultExtension("pdf", "pdf")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_PDF_TSA
									.equals(signatureOperation)) {
								e.constructDefaultExtension("pdf", "pdf")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_PADES
									.equals(signatureOperation)) {
								e.constructDefaultExtension("pdf", "pdf")
										.setBinaryResult(true);
							} else if (PARAM_SIGN_CMS_COSIGN_DETTACHED
									.equals(signatureOperation)) {
								e.constructDefaultExtension(null, "cades")
										.setBinaryResult(true);
							}

							// preparar los datos
							e.prepare();

							// cada tipo de firma
							if (PARAM_SIGN_CAdES_SIGN_ATTACHED
									.equals(signatureOperation)) {
								output = cades.signAttached(e
										.getInputContentAsByteArray());
							} else if (PARAM_SIGN_CAdES_COSIGN_ATTACHED
									.equals(signatureOperation)) {
								output = cades.cosignAttached(e
										.getInputContentAsByteArray());
							} else if (PARAM_SIGN_CAdES_SIGN_DETTACHED
									.equals(signatureOperation)) {
								// Detached CAdES signs the element's hash. This is why validation
								// above accepts INPUT_HASH for this operation.
								output = cades.signHashDettached(e
										.getInputHash());
							} else if (PARAM_SIGN_CAdES_COSIGN_DETTACHED
									.equals(signatureOperation)) {
								output = cades.cosignDettached(e
										.getInputContentAsByteArray());
							} else if (PARAM_SIGN_CMS_COSIGN_DETTACHED
									.equals(signatureOperation)) {
								output = cades.cosignDettached(e
										.getInputContentAsByteArray());
							} else if (PARAM_SIGN_XAdES_SIGN_DETTACHED
									.equals(signatureOperation)) {
								// firmar el hash si la entrada es un hash
								if (e.getInputType() == INPUT_HASH) {
									// A hash input has no content to read, so it goes through
									// signHashDettached. Every other input is signed from its
									// bytes.
									output = xades.signHashDettached(
											e.getInputHash(), null);
								} else {
									output = xades.signDettached(
											e.getInputContentAsByteArray(),
											null);
								}

							} else if (PARAM_SIGN_XAdES_SIGN_ENVELOPING
									.equals(signatureOperation)) {
								output = xades.signEnveloping(
										e.getInputContentAsByteArray(), false,
										null);
							} else if (PARAM_SIGN_XAdES_COUNTERSIGN_ENVELOPING
									.equals(signatureOperation)) {
								output = xades.countersignEnveloping(
										e.getInputContentAsByteArray(), null);
							} else if (PARAM_SIGN_XAdES_COSIGN_ENVELOPED
									.equals(signatureOperation)) {
								output = xades.cosignEnveloped(
										e.getInputContentAsByteArray(), null);
							} else if (PARAM_SIGN_PDF
									.equals(signatureOperation)) {
								// The four PDF kinds differ only in two arguments. pdf and
								// pdf-timestamped use CryptoStandard.CMS, pades and
								// pades-timestamped use CryptoStandard.CADES, and the timestamped
								// variants pass true as the third argument. The element's
								// inputConfig from addInput reaches the signer here.
								output = pades.signPades(
										e.getInputContentAsByteArray(),
										e.getInputConfig(), false,
										MakeSignature.CryptoStandard.CMS);
							} else if (PARAM_SIGN_PDF_TSA
									.equals(signatureOperation)) {
								output = pades.signPades(
										e.getInputContentAsByteArray(),
										e.getInputConfig(), true,
										MakeSignature.CryptoStandard.CMS);
							} else if (PARAM_SIGN_PADES
									.equals(signatureOperation)) {
								output = pades.signPades(
										e.getInputContentAsByteArray(),
										e.getInputConfig(), false,
										MakeSignature.CryptoStandard.CADES);
							} else if (PARAM_SIGN_PADES_TSA
									.equals(signatureOperation)) {
								output = pades.signPades(
										e.getInputContentAsByteArray(),
										e.getInputConfig(), true,
										MakeSignature.CryptoStandard.CADES);
							} else if (PARAM_SIGN_FACTURAE
									.equals(signatureOperation)) {
								output = xades
										.signFacturae(e
												.getInputContentAsByteArray());
							}

							// almacenar el resultado
							e.setOutputContent(output);

							// count is incremented only after the element is stored. The progress
							// event for the first element therefore carries 0 and the last carries
							// size-1.
							count++;
						}

						dlg.forceClose();

						// indicar que no hay errores
						return null;
					} catch (i18nE ex2) {
						dlg.forceClose();

						return ex2;
					} catch (Exception ex3) {
						dlg.forceClose();

						return ex3;
					}
				}
			}

			// ejecutar la firma en un worker
			DataWorker dw = new DataWorker();
			dw.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("progress".equals(evt.getPropertyName())) {
					}
				}
			});

			// mostrar el cuadro de diálogo y esperar el fin del worker o la
			// cancelacion
			try {
				// ejecutar el worker
				dw.execute();

				// mostrar el cuadror del progreso
				dlg.setVisible(true);

				// esperar el fin del worker
				Exception result = dw.get();
				// get() blocks until doInBackground ends. The worker was started with execute()
				// before the dialog was shown, so it is already running and can close the dialog
				// itself. A returned i18nE is rethrown unchanged; any other exception becomes
				// ERR_CANNOTCREATESIGNATURE below.
				if (result != null) {
					throw result;
				}
			} catch (i18nE ex2) {
				throw ex2;
			} catch (Exception ex3) {

				// get() on a cancelled worker throws CancellationException. That case is reported
				// as a user cancellation, not as a signing failure.
				if (ex3 instanceof CancellationException) {
					throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
				}

				throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), ex3);

			}

			// finalizar el dialog
			dlg.forceClose();

			return setError(null);
		} catch (i18nE le) {
			return setError(le);
		} finally {
			// This runs on every exit, including an unknown operation or a refused preview before
			// the worker starts. On success forceClose is called three times, so it has to
			// tolerate repeated calls.
			dlg.forceClose();
		}
	}

	/**
	 * solicitar la clave publica TIES
	 * 
	 * @return la clave publica TIES
	 */
	public String getTies() {
		Tracer.trace("core::getTies");

		try {
			// Any failure returns null and sets ERR_CANNOTRETRIEVETIESPUBLIC.
			String key = TiesJava6.getPublic();

			setError(null);

			return key;
		} catch (Exception e) {
			setError(new i18nE(i18n.get("ERR_CANNOTRETRIEVETIESPUBLIC"), e));

			return null;
		}
	}

	/**
	 * abrir un cuadro de diálogo de selección o creación de archivos o carpetas
	 * 
	 * @param bIsInput
	 *            true si es de entrada, false si es de salida
	 * @param bIsFolder
	 *            true si es directorio, false si es fichero
	 * @param extensions
	 *            extensión de los ficheros
	 * @return el nombre del fichero seleccionado
	 */
	public String promptFilesystem(boolean bIsInput, boolean bIsFolder,
			String extensions) {
		try {
			Tracer.trace("core::promptFilesystem::" + bIsInput + "::"
					+ bIsFolder + "::" + extensions);

			// The four branches cover every flag combination, and each returns the chooser's
			// result directly. A successful selection therefore leaves the last error unchanged,
			// while a chooser failure sets it and returns null.
			if (bIsInput && !bIsFolder) {
				return GUI.selectInputFile(extensions);
			}

			else if (!bIsInput && !bIsFolder) {
				return GUI.selectOutputFile(extensions, null);
			}

			else if (bIsInput && bIsFolder) {
				return GUI.selectInputFolder();
			} else if (!bIsInput && bIsFolder) {
				return GUI.selectOutputFolder();
			}

			setError(null);

			return null;
		} catch (i18nE ex) {
			setError(ex);

			return null;
		}
	}

	/**
	 * crear la referencia XML para un Manifest XAdES
	 * 
	 * @param refUri
	 *            ruta
	 * @param digestMethod
	 *            algoritmo de hash
	 * @param digest
	 *            valor del hash
	 * @return parte en XML de la referencia
	 */
	public String createXAdESManifest(String refUri, String digestMethod,
			String digest) {
		return XAdES.createManifest(refUri, digestMethod, digest);
	}
}
