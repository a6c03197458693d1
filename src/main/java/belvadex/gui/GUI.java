/*
 * Provides static Swing dialogs for the desktop app: message boxes, confirmations, password and
 * user prompts, file and folder choosers, version warnings, and the choice of a signing
 * certificate and its key store. Each dialog first calls showAlertUserAttention, which forwards to
 * a registered callback if there is one. It then builds a JOptionPane owned by the shared root
 * frame, which stays null until setRootFrame is called, with the window title and icon, shown
 * always on top. In the prompts and choosers, cancelling or closing becomes an i18nE carrying
 * ERR_CANCELEDBYUSER. autoSelectCertificate drives the certificate flow: initCertKeyStore picks a
 * key store by OS and settings (PKCS#11, the Windows store, Mozilla, the macOS keychain or a
 * PKCS#12 file), then certificates are filtered, one is chosen automatically or by the user, and
 * its revocation status may be checked.
 */
package belvadex.gui;

import belvadex.jna.JNAUtils;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.CifradoUtils;
import com.belvadex.desktop.protocol.utils.DesktopProperties;
import belvadex.lib.utils.Filesystem;
import org.imgscalr.Scalr;
import belvadex.lib.utils.SystemUtils;
import belvadex.lib.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Has only static members, so the root frame and the attention callback are shared by every caller
 * in the process.
 */
public class GUI {

	/**
	 * Callback run by showAlertUserAttention just before each dialog appears; the implementation
	 * decides how the user is alerted.
	 */
	public interface IGetUserAttention {
		abstract void showAlertUserAttention();
	}

	/**
	 * Owner of every dialog and chooser built here; while it is null, JOptionPane falls back to
	 * its shared default frame.
	 */
	private static Frame M_ROOT_FRAME;

	/**
	 * Optional attention callback; while null, showAlertUserAttention does nothing.
	 */
	private static IGetUserAttention M_ATTN;

	static {
		// The static block runs once, on first use of the class, so the look and feel is in place
		// before any dialog here is built.
		Tracer.trace("inicializando el look and feel...");
		// Fondo blanco en los dialogos y Look & Feel del sistema
		UIManager.put("OptionPane.background", new Color(255, 255, 255));
		UIManager.put("Panel.background", new Color(255, 255, 255));
		try {
			// A failure here is only traced, and Swing keeps its default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
            Tracer.trace("error al inicializar el look and feel", e);
		}
		// Both start null: dialogs have no owner and there is no attention callback until the
		// setters are called.
		M_ROOT_FRAME = null;
		M_ATTN = null;
	}
	
	/**
	 * Muestra una ventana para confirmar que se sustituya el fichero que se pasa como argumento
	 * Si el fichero no existe devuelve siempre true
	 * 
	 * @param fileName nombre del fichero que se sustituirá
	 * @return boolean
	 */
	public static boolean showReplaceFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			// Passing true makes closing the dialog count as No, so closing without an answer
			// keeps the existing file.
			boolean resp = confirmDialog(
					i18n.get("GUI_REPLACEFILE_FILENAME", fileName).translate(), true);
			if (!resp) {
				return false;
			}
		}
		return true;
	}

	public static ImageIcon getBelvadexImageIconBanner() {
		// Resolved from the classpath root on every call; nothing is cached.
		URL url = GUI.class.getResource("/resources/idazkidesktop-protocol.jpg");
		return new ImageIcon(url);
	}
	/**
	 * Decodes the PNG from the classpath and scales it with imgscalr to a target size of 60
	 * pixels, keeping the aspect ratio; the work is redone on every call, so each dialog decodes
	 * it again.
	 */
	public static ImageIcon getBelvadexImageIcon() {
		BufferedImage originalImage = null;
		try (InputStream stream = GUI.class.getResourceAsStream("/resources/belvadexIcon.png")) {
			originalImage = ImageIO.read(stream);
			originalImage = Scalr.resize(originalImage, Scalr.Method.ULTRA_QUALITY, 60);
		} catch (IOException e) {
            Tracer.trace("Error al obtener el icono de la app", e);
		}
		return new ImageIcon(originalImage);
	}

	/**
	 * The title is the version constant, a space, and the translated application name.
	 */
	public static String getWindowTitle() {
		return Parameter.VERSION + " "
				+ i18n.get("GUI_APPNAME").translate();
	}

	/**
	 * Shows text in a modal dialog and returns the index of the clicked button, or -1 when the
	 * dialog is closed without one. With useScrollPanel the text goes in a scrollable HTML pane
	 * (isHTML) or a 20 by 60 text area; otherwise each line becomes a label under the banner. A
	 * null buttons array gives a single translated OK button, so a click then returns 0.
	 */
	public static int msgbox(String text, String[] buttons, boolean useScrollPanel, boolean isHTML) {
		showAlertUserAttention();
		String okButton = i18n.get("GUI_OKBUTTON").translate();
		String[] windowButtons = buttons;
		if (windowButtons == null) {
			windowButtons = new String[] { okButton };
		}
		if (useScrollPanel) {
			Component pan;
			if (isHTML) {
				JEditorPane pEditor = new JEditorPane();
				pEditor.setEditable(false);
				pEditor.setContentType("text/html");
				// The text is wrapped in a styled paragraph, so callers pass an HTML fragment, not
				// a whole document.
				pEditor.setText("<p style='font-family:arial,verdana'>" + text
						+ "</p>");
				// A fixed preferred size makes long HTML scroll instead of enlarging the dialog.
				pEditor.setPreferredSize(new Dimension(500, 300));
				pan = pEditor;
			} else {
				JTextArea pText = new JTextArea(text, 20, 60);
				pan = pText;
			}
			final JScrollPane pScroll = new JScrollPane(pan,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			List<Object> messageDetails = new ArrayList<Object>();
			messageDetails.add(pScroll);
			// The second argument is the message type, and DEFAULT_OPTION has the same value as
			// PLAIN_MESSAGE (-1), so no message icon is shown; because an options array is
			// supplied, the buttons come from it and not from YES_NO_OPTION.
			JOptionPane detailsPane = new JOptionPane(messageDetails.toArray(),
					JOptionPane.DEFAULT_OPTION, JOptionPane.YES_NO_OPTION,
					null, windowButtons, okButton);
			JDialog detailsDialog = detailsPane.createDialog(M_ROOT_FRAME,
					getWindowTitle());
			// Called after createDialog so that the initial button takes focus once the dialog is
			// shown.
			detailsPane.selectInitialValue();
			detailsDialog.setIconImage(getBelvadexImageIcon().getImage());
			detailsDialog.setFocusable(true);
			detailsDialog.setAlwaysOnTop(true);
			// Situa el scroll al principio del texto
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Queued with invokeLater so it runs on the event thread while the modal
					// dialog is open, after the pane has laid out its text.
					pScroll.getVerticalScrollBar().setValue(
							pScroll.getVerticalScrollBar().getMinimum());
				}
			});
			// The dialog is modal, so this call blocks until the user clicks a button or closes
			// the window.
			detailsDialog.setVisible(true);
			Object selected = detailsPane.getValue();
			detailsDialog.dispose();
			for (int i = 0; i < windowButtons.length; i++) {
				// Identity comparison works because getValue returns the same object from the
				// array; closing the window leaves null, which matches nothing. Example: buttons
				// {"Yes", "No"} with No clicked returns 1.
				if (selected == windowButtons[i]) {
					return i;
				}
			}
			return -1;
		} else {
			// The banner comes first, then one label per line; an empty text still produces one
			// empty label, since splitting "" gives one element.
			JLabel l = new JLabel(getBelvadexImageIconBanner());
			List<Object> message = new ArrayList<Object>();
			message.add(l);
			for (String line : text.split("\n")) {
				message.add(new JLabel(line));
			}
			JOptionPane pane = new JOptionPane(message.toArray(),
					JOptionPane.DEFAULT_OPTION, JOptionPane.YES_NO_OPTION,
					null, windowButtons, windowButtons[0]);
			JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
			pane.selectInitialValue();
			dialog.setIconImage(getBelvadexImageIcon().getImage());
			dialog.setFocusable(true);
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			dialog.dispose();
			for (int i = 0; i < windowButtons.length; i++) {
				if (pane.getValue() == windowButtons[i]) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Muestra un dialogo informando de la excepcion recibida. Si le explicacion
	 * detallada no es null se le ofrece al usuario acceder a ella.
	 * 
	 * @param e excepcion a mostrar
	 */
	public static void showException(i18nE e) {
		showAlertUserAttention();
		JLabel l = new JLabel(getBelvadexImageIconBanner());
		// The buttons are the message objects themselves: JOptionPane labels them with toString()
		// and returns the clicked object.
		Object okButton = i18n.get("GUI_OKBUTTON");
		Object copyDetailsButton = i18n.get("GUI_DETAILSBUTTON");
		Object[] options = new Object[] { okButton };
		// The Details button is offered only when a detailed explanation exists.
		if (null != e.explainDetail()) {
			options = new Object[] { okButton, copyDetailsButton };
		}
		List<Object> message = new ArrayList<Object>();
		message.add(l);
		for (String line : e.explainBasic().split("\n")) {
			message.add(new JLabel(line));
		}
		JOptionPane pane = new JOptionPane(message.toArray(),
				JOptionPane.DEFAULT_OPTION, JOptionPane.YES_NO_OPTION, null,
				options, options[0]);
		JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
		dialog.setIconImage(getBelvadexImageIcon().getImage());
		pane.selectInitialValue();
		dialog.setFocusable(true);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
		// getValue is null when the window was closed. Clicking Details opens msgbox with the full
		// explain() text in a plain scrollable text area.
		if (pane.getValue() != null && pane.getValue().equals(copyDetailsButton)) {
			msgbox(e.explain(), null, true, false);
		}
	}

	/**
	 * Yes/No warning dialog. It returns true for Yes, and for closing the window only when
	 * setNOAsDefaultOption is false. Example: closing with the flag true gives false, and No
	 * (index 1) always gives false.
	 */
	public static boolean confirmDialog(String caption,
			boolean setNOAsDefaultOption) {
		showAlertUserAttention();
		Object[] options = { i18n.get("GUI_YES"), i18n.get("GUI_NO") };
		int result = JOptionPane.showOptionDialog(M_ROOT_FRAME, caption,
				getWindowTitle(), JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (result == JOptionPane.CLOSED_OPTION && setNOAsDefaultOption == true) {
			return false;
		} else if (result == JOptionPane.CLOSED_OPTION
				&& setNOAsDefaultOption == false) {
			return true;
		} else if (result == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	public static void messageDialog(String caption, int messageType) {
		showAlertUserAttention();
		// Passing a null icon leaves the default icon of the given message type.
		JOptionPane.showMessageDialog(M_ROOT_FRAME, caption, getWindowTitle(),
				messageType, null);
	}

	/**
	 * Asks for a secret in a password field below the banner and caption. OK returns the typed
	 * text; Cancel or closing throws ERR_CANCELEDBYUSER; any other exception is traced and
	 * rethrown as ERR_INTERNALERROR.
	 */
	public static String askPassword(String caption) throws i18nE {
		try {
			showAlertUserAttention();
			// UIManager defaults are global, so the white backgrounds are set again here for this
			// dialog in case other code has changed them.
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
			UIManager.put("Panel.background", new Color(255, 255, 255));
			JLabel l = new JLabel(getBelvadexImageIconBanner());
			JPasswordField pwd = new JPasswordField();
			Object yesButton = i18n.get("GUI_OKBUTTON");
			Object noButton = i18n.get("GUI_CANCELBUTTON");
			Object[] options = { yesButton, noButton };
			Object[] message = { l, caption, pwd };
			JOptionPane pane = new JOptionPane(message,
					JOptionPane.DEFAULT_OPTION, JOptionPane.OK_CANCEL_OPTION,
					null, options, options[0]);
			JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
			pane.selectInitialValue();
			dialog.setIconImage(getBelvadexImageIcon().getImage());
			dialog.setFocusable(true);
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			dialog.dispose();
			Object selectedValue = pane.getValue();
			// cerrar la ventana es cancelar
			if (selectedValue == noButton || selectedValue == null) {
				throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
			} else if (selectedValue == yesButton) {
				// When PIN caching is on, the PIN is encrypted with a freshly generated password
				// and both go to Utils.createCachePropertyFile. This happens before the return, so
				// a failure there ends as ERR_INTERNALERROR and the PIN is not returned.
				if (Utils.isPinCacheEnabled()) {
					String password = CifradoUtils.generatePassword();
					CifradoUtils cifradoUtils = new CifradoUtils(password);
					String encryptedPin = cifradoUtils.encrypt(pwd.getText());
					Utils.createCachePropertyFile(encryptedPin, password);
				}
			}
			return pwd.getText();
		} catch (i18nE e) {
			throw e;
		} catch (Exception e) {
            Tracer.trace("Error al intentar obtener la password: ", e);
			throw new i18nE(i18n.get("ERR_INTERNALERROR"));
		}
	}

	public static PasswordAuthentication askUserAndPassword(String caption)
			throws i18nE {
		try {
			showAlertUserAttention();
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
			UIManager.put("Panel.background", new Color(255, 255, 255));
			JLabel l = new JLabel(getBelvadexImageIconBanner());
			JTextField userField = new JTextField();
			JPasswordField pwd = new JPasswordField();
			Object yesButton = i18n.get("GUI_OKBUTTON");
			Object noButton = i18n.get("GUI_CANCELBUTTON");
			// Cancel is listed first, so it is also the preselected initial value.
			Object[] options = { noButton, yesButton };
			// The single-space strings act as spacer rows; "User" and "Password" are literal
			// labels that are not translated.
			Object[] message = { l, " ", caption, " ", "User", userField,
					"Password", pwd, " " };
			JOptionPane pane = new JOptionPane(message,
					JOptionPane.DEFAULT_OPTION, JOptionPane.OK_CANCEL_OPTION,
					null, options, options[0]);
			JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
			pane.selectInitialValue();
			dialog.setIconImage(getBelvadexImageIcon().getImage());
			dialog.setFocusable(true);
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			dialog.dispose();
			Object selectedValue = pane.getValue();
			// cerrar la ventana es cancelar
			if (selectedValue == noButton || selectedValue == null) {
				throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
			}
			// Any clicked value other than Cancel counts as OK, so the typed user name and
			// password are returned.
			return new PasswordAuthentication(userField.getText(),
					pwd.getText().toCharArray());
		} catch (i18nE e) {
			throw e;
		} catch (Exception e) {
            Tracer.trace("Error al obtener el usuario y/o password: ", e);
			throw new i18nE(i18n.get("ERR_INTERNALERROR"));
		}
	}

	/**
	 * Shows an HTML message in a read-only text pane whose hyperlinks are passed to
	 * HyperlinkOpenBrowserListener; nothing is returned.
	 */
	public static void messageHtmlDialog(String messageHtml) {
		showAlertUserAttention();
		UIManager.put("OptionPane.background", new Color(255, 255, 255));
		UIManager.put("Panel.background", new Color(255, 255, 255));
		JLabel l = new JLabel(getBelvadexImageIconBanner());
		Object okButton = i18n.get("GUI_OKBUTTON");
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setContentType("text/html");
		textPane.setText(messageHtml);
		textPane.setBackground(new Color(242, 241, 240));
		textPane.addHyperlinkListener(new HyperlinkOpenBrowserListener());
		Object[] options = { okButton };
		Object[] message = { l, " ", textPane, " " };
		JOptionPane pane = new JOptionPane(message,
				JOptionPane.DEFAULT_OPTION, JOptionPane.YES_NO_OPTION, null,
				options, options[0]);
		JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
		pane.selectInitialValue();
		dialog.setIconImage(getBelvadexImageIcon().getImage());
		dialog.setFocusable(true);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * A null title makes the chooser use the translated default "select file to sign" title.
	 */
	public static String selectInputFile(String extension) throws i18nE {
		return selectInputFile(null, extension);
	}

	/**
	 * Only files can be picked. When extension is given it is handed to FileFilterExtension; the
	 * PKCS#12 flow passes "p12;pfx" in this form.
	 */
	public static String selectInputFile(String title, String extension)
			throws i18nE {
		showAlertUserAttention();
		JFileChooser chooser = new JFileChooser();
		String dialogTitle = title;
		if (dialogTitle == null) {
			dialogTitle = i18n.get("GUI_SELECTFILETOSIGN").translate();
		}
		chooser.setDialogTitle(dialogTitle);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (extension != null) {
			chooser.setFileFilter(new FileFilterExtension(extension));
		}
		int returnVal = chooser.showOpenDialog(M_ROOT_FRAME);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The chosen file goes through Utils.correctUNCPath before its path is returned.
			return Utils.correctUNCPath(chooser.getSelectedFile()).getPath();
		} else {
			// Every result other than approval, including a chooser error, is reported as a user
			// cancellation.
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
		}
	}

	public static String selectOutputFile(String extension, String defaultName)
			throws i18nE {
		return selectOutputFile(null, extension, defaultName);
	}

	/**
	 * Save dialog. defaultName preselects a file, and the existence of the chosen file is not
	 * checked here; showReplaceFile is the helper that asks before replacing one.
	 */
	public static String selectOutputFile(String title, String extension,
			String defaultName) throws i18nE {
		showAlertUserAttention();
		JFileChooser chooser = new JFileChooser();
		String dialogTitle = title;
		if (dialogTitle == null) {
			dialogTitle = i18n.get("GUI_SELECTOUTPUTFILE").translate();
		}
		chooser.setDialogTitle(dialogTitle);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (extension != null) {
			chooser.setFileFilter(new FileFilterExtension(extension));
		}
		if (defaultName != null) {
			chooser.setSelectedFile(new File(defaultName));
		}
		int returnVal = chooser.showSaveDialog(M_ROOT_FRAME);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return Utils.correctUNCPath(chooser.getSelectedFile()).getPath();
		} else {
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
		}
	}

	public static String selectInputFolder() throws i18nE {
		showAlertUserAttention();
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The translated text is passed as the approve-button text of a custom chooser dialog.
		int returnVal = chooser.showDialog(M_ROOT_FRAME, i18n.get(
				"GUI_SELECTINPUTFOLDER").translate());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return Utils.correctUNCPath(chooser.getSelectedFile()).getPath();
		} else {
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
		}
	}

	public static String selectOutputFolder() throws i18nE {
		showAlertUserAttention();
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(M_ROOT_FRAME, i18n.get(
				"GUI_SELECTOUTPUTFOLDER").translate());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = Utils.correctUNCPath(chooser.getSelectedFile());
			File file = new File(selectedFile.getPath());
			// A folder name that does not exist yet is created here, together with any missing
			// parents.
			if (!file.exists()) {
				file.mkdirs();
			}
			return selectedFile.getPath();
		} else {
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
		}
	}

	/**
	 * Tries each PKCS#11 library listed in crypto-pkcs11libs, separated by semicolons, in the
	 * listed order, and activates the first one for which isKeyStorePKCS11Available returns a
	 * config; it returns false if none responds. Example: with "a.so;b.so" where only b.so
	 * responds, a.so is traced as not responding and b.so is used.
	 */
	public static boolean selectp11(CertKeyStore cks) throws Exception {
		Tracer.trace("crypto-pkcs11libs: "
				+ Parameter.getValue("crypto-pkcs11libs"));

		String[] p11s;
		String libname;
		String p11config;

		boolean mostrarVentanaPersonalizadaPin = DesktopProperties.getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
		if(mostrarVentanaPersonalizadaPin){
			// With showCNPinDialog on, libraries are tried only when JNAUtils reports at least one
			// PKCS#11 subject, and that list is passed to useKeyStorePKCS11; otherwise the method
			// returns false at once.
			List<String> aliasCertificados = JNAUtils.getSubjectsPKCS11();
			if(!aliasCertificados.isEmpty()){
				p11s = Parameter.getValue("crypto-pkcs11libs").split(";");
				for (int i = 0; i < p11s.length; i++) {
					libname = p11s[i];
					p11config = cks.isKeyStorePKCS11Available(libname);
					if (p11config != null) {
						Tracer.trace("PKCS11 " + libname + " responds");
						cks.useKeyStorePKCS11(p11config, aliasCertificados);
						return true;
					} else {
						Tracer.trace("PKCS11 " + libname + " NOT responds");
					}
				}
			}
		} else {
			p11s = Parameter.getValue("crypto-pkcs11libs").split(";");
			for (int i = 0; i < p11s.length; i++) {
				libname = p11s[i];
				p11config = cks.isKeyStorePKCS11Available(libname);
				if (p11config != null) {
					Tracer.trace("PKCS11 " + libname + " responds");
					// Without showCNPinDialog, no subject list is passed.
					cks.useKeyStorePKCS11(p11config, null);
					return true;
				} else {
					Tracer.trace("PKCS11 " + libname + " NOT responds");
				}
			}
		}
		return false;
	}

	/**
	 * Prepares the key store, picks one certificate and may check its revocation status. A CN and
	 * serial number that were already selected skip filtering; otherwise the filtered list
	 * decides. An empty list throws, telling an expired certificate apart from having none, one
	 * certificate is taken directly, and several open SelectCertificateDialog. Any exception other
	 * than i18nE becomes ERR_NOCERTIFICATESFORSIGN with the cause attached.
	 */
	public static CertKey autoSelectCertificate(CertKeyStore certKeyStore)
			throws i18nE {
		try {
			Tracer.tracetime("initCertKeyStore init", "initCertKeyStore");
			GUI.initCertKeyStore(certKeyStore);
			Tracer.tracetime("initCertKeyStore end", "initCertKeyStore");
			Tracer.tracetime("filterCertificates init", "filterCertificates");
			CertKey ck;

			// Si ya hay un CN y numero de serie seleccionado se recupera ese certificado.
			if(null != certKeyStore.getCnAndSerialNumberSeleccionado()) {
				ck = certKeyStore.getCertificateFromCnAndSerialNumber(Parameter.getValue("dlgcertsel-certfilter"), certKeyStore.getCnAndSerialNumberSeleccionado(), true);
			} else {
				List<CertKey> certs = certKeyStore.filterCertificates(
						Parameter.getValue("dlgcertsel-certfilter"), true, true);
				Tracer.tracetime("filterCertificates end", "filterCertificates");
				Tracer.trace("Certs size: " + certs.size());
				if (certs.isEmpty()) {
					if (certKeyStore.isCertExpired()) {
						throw new i18nE(i18n.get("ERR_PKCS11EXPIRED"));
					} else {
						throw new i18nE(
								i18n.get("ERR_NOCERTIFICATESFORSIGN"));
					}
				} else if (certs.size() == 1
						&& Parameter.isOn("dlgcertsel-selectfirst")) {
					ck = certs.get(0);
				} else if (certs.size() == 1) {
					ck = certs.get(0);
				} else {
					SelectCertificateDialog dlg = new SelectCertificateDialog(
							i18n.get("GUI_SELECTSIGNINGCERTIFICATE")
									.translate(), certs);
					ck = dlg.selectSigningCertificate();
				}

			}
			// Revocation is checked only when dlgcertsel-enableocsp is on. Status 1 always throws;
			// status 2 asks the user only if dlgcertsel-checkocsp is also on; any other status
			// passes.
			if (Parameter.isOn("dlgcertsel-enableocsp")) {
				int status = ck.getRevocationStatus();
				// 1: revocado, 2: no verificable
				if (status == 1) {
					throw new i18nE(
							i18n.get("ERR_SELECTEDCERTIFICATEISREVOKED"));
				} else if (Parameter.isOn("dlgcertsel-checkocsp")
						&& status == 2) {
					// Passing false makes closing this dialog count as acceptance; only an
					// explicit No cancels.
					if (!GUI.confirmDialog(i18n.get(
							"GUI_CERTIFICATECANNOTBEVERIFIED").translate(),
							false)) {
						throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
					}
				}
			}
			return ck;
		} catch (i18nE e) {
			throw e;
		} catch (Exception e) {
			throw new i18nE(i18n.get("ERR_NOCERTIFICATESFORSIGN"), e);
		}
	}

	private static void initCertKeyStore(CertKeyStore certKeyStore)
			throws Exception {
		// The choice of key store depends only on the OS check: Windows versus everything else.
		if (Utils.isWindowsOS()) {
			initWindowsCertKeyStore(certKeyStore);
		} else {
			initOtherCertKeyStore(certKeyStore);
		}
	}

	/**
	 * Chooses between PKCS#11 and the Windows certificate store. With showCNPinDialog on, the
	 * Windows store is activated before PKCS#11 is tried. Without it, PKCS#11 is tried first and
	 * the Windows store is activated only if no library responds.
	 */
	private static void initWindowsCertKeyStore(CertKeyStore certKeyStore)
			throws Exception {
		String cryptoWinUsePkcs11 = Parameter
				.getValue("crypto-winusepkcs11");
		// Comparing against the literal with equals also covers a missing parameter, which counts
		// as false.
		boolean userPkcs11 = "true".equals(cryptoWinUsePkcs11);
		Tracer.trace("crypto-winusepkcs11: " + userPkcs11);
		if (userPkcs11) {
			boolean selectp11 = false;
			boolean mostrarVentanaPersonalizadaPin = DesktopProperties.getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
			if(mostrarVentanaPersonalizadaPin) {
				certKeyStore.useKeyStoreMSCAPI();
				selectp11 = selectp11(certKeyStore);
				if (selectp11) {
					return;
				}
			} else {
				selectp11 = selectp11(certKeyStore);
				if (selectp11) {
					return;
				}
				certKeyStore.useKeyStoreMSCAPI();
			}
		} else {
			certKeyStore.useKeyStoreMSCAPI();
		}
	}

	/**
	 * Tries PKCS#11 first. If no library responds, it tries the Mozilla store when enabled and, on
	 * macOS, the keychain; the keychain is tried even when Mozilla succeeded. If all of these
	 * fail, it asks whether to load a PKCS#12 file.
	 */
	private static void initOtherCertKeyStore(CertKeyStore certKeyStore)
			throws Exception {
		boolean selectp11 = selectp11(certKeyStore);
		boolean selectMozilla = false;
		boolean selectLlavero = false;

		boolean enableMozillaKeystore = DesktopProperties.getPropertyBoolean(DesktopProperties.Keys.enableMozillaKeyStore.name());

		if (!selectp11 && enableMozillaKeystore) {
			selectMozilla = selectMozilla(certKeyStore);
		}
		// Si estamos en OSX instanciamos el llavero
		if (!selectp11
				&& System.getProperty("os.name").contains("OS X")) {
			Tracer.trace("Usando LLAVERO...");
			selectLlavero = selectLlavero(certKeyStore);
		}
		if (!selectp11 && !selectMozilla && !selectLlavero) {
			int option = JOptionPane.showConfirmDialog(M_ROOT_FRAME, i18n.get(
					"GUI_NOTOKENSFOUNDWANNASELECTP12").translate(),
					getWindowTitle(), JOptionPane.YES_NO_OPTION);
			// Only NO_OPTION cancels; any other result, including closing the dialog, goes on to
			// the file chooser.
			if (option == JOptionPane.NO_OPTION) {
				throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
			}
			String p12file = selectInputFile(
					i18n.get("GUI_SELECTPKCS12FILE").translate(),
					"p12;pfx");

			String pin = askPassword(i18n.get("GUI_ENTERPIN").translate());
			// The whole PKCS#12 file is read into memory and passed with the PIN; a cancelled
			// chooser or PIN prompt has already thrown before this point.
			certKeyStore.useKeyStorePKCS12(
					Filesystem.readFileContents(p12file), pin);
		}
	}

	private static boolean selectMozilla(CertKeyStore certKeyStore)
			throws KeyStoreException {
		return certKeyStore.useKeyStoreMozilla();
	}

	private static boolean selectLlavero(CertKeyStore certKeyStore)
			throws KeyStoreException {
		return certKeyStore.useKeyStoreLlavero();
	}

	public static void setRootFrame(Frame rootWnd) {
		// Affects only dialogs created after this call; existing dialogs keep their owner.
		M_ROOT_FRAME = rootWnd;
	}

	public static Frame getRootFrame() {
		return M_ROOT_FRAME;
	}

	public static void setIGetUserAttention(IGetUserAttention attn) {
		M_ATTN = attn;
	}

	public static void showAlertUserAttention() {
		// Without a registered callback this does nothing.
		if (M_ATTN != null) {
			M_ATTN.showAlertUserAttention();
		}
	}

	/**
	 * Returns true only when Continue is clicked. Download opens the browser inside
	 * incompatibleVersionDialog and returns false, and closing the window also returns false.
	 */
	public static boolean updateableVersionDialog(String textoAviso)
			throws i18nE {
		Object descargarButton = i18n.get("GUI_DOWNLOADBUTTON");
		Object continuarButton = i18n.get("GUI_CONTINUEBUTTON");
		Object[] options = { descargarButton, continuarButton };
		Object selectedValue = GUI.incompatibleVersionDialog(textoAviso,
				options);
		return continuarButton.equals(selectedValue);
	}

	public static void tooNewVersionDialog(String textoAviso) throws i18nE {
		Object cancelButton = i18n.get("GUI_CANCELBUTTON");
		Object[] options = { cancelButton };
		// The result is ignored, since Cancel is the only button.
		GUI.incompatibleVersionDialog(textoAviso, options);
	}

	public static boolean tooOldVersionDialog(String textoAviso) throws i18nE {
		Object descargarButton = i18n.get("GUI_DOWNLOADBUTTON");
		Object cancelButton = i18n.get("GUI_CANCELBUTTON");
		// Cancel is listed first, so it is the preselected button; true is returned only for
		// Download.
		Object[] options = { cancelButton, descargarButton };
		Object selectedValue = GUI.incompatibleVersionDialog(textoAviso,
				options);
		return descargarButton.equals(selectedValue);
	}

	/**
	 * Shows a version warning with the given buttons and returns the clicked option, or null when
	 * the window is closed. textoAviso is a message key and is translated here, not display text.
	 */
	public static Object incompatibleVersionDialog(String textoAviso,
			Object[] options) throws i18nE {
		showAlertUserAttention();
		UIManager.put("OptionPane.background", new Color(255, 255, 255));
		UIManager.put("Panel.background", new Color(255, 255, 255));
		JLabel l = new JLabel(GUI.getBelvadexImageIconBanner());
		String textoAvisoHtml = i18n.get(textoAviso).translate();
		JLabel labelAviso = new JLabel(textoAvisoHtml);
		labelAviso.setFont(new Font("Verdana", Font.PLAIN, 12));
		labelAviso.setForeground(new Color(10, 71, 107));
		Object[] message = { l, " ", labelAviso, " " };
		JOptionPane pane = new JOptionPane(message,
				JOptionPane.DEFAULT_OPTION, JOptionPane.OK_CANCEL_OPTION, null,
				options, options[0]);

		JDialog dialog = pane.createDialog(M_ROOT_FRAME, getWindowTitle());
		pane.selectInitialValue();
		dialog.setIconImage(getBelvadexImageIcon().getImage());
		dialog.setFocusable(true);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();

		// The options must be i18n.Message objects, as the i18n.get results from all three callers
		// are; any other clicked object would make this cast fail.
		i18n.Message selectedValue = (i18n.Message) pane.getValue();

		// cerrado con el control de la ventana: ningun boton
		String selectedNemonic = selectedValue == null ? null : selectedValue.nemonic();
		// Download is recognised by its message key rather than by object identity, so any options
		// array that contains that message opens the browser.
		if ("GUI_DOWNLOADBUTTON".equals(selectedNemonic)) {
			try {
				// The JVM data-model property is appended only to the Linux download address.
				String arquitectura = System.getProperty("sun.arch.data.model");
				Desktop desktop;
				String urlPath;
				URI uri;
				// The OS checks run in order (Windows, Unix, Mac); if none matches, nothing is
				// opened.
				if (SystemUtils.getInstance().isWindows()) {
					urlPath = "https://www.vendor.example/desktop_windows";
					uri = new URI(urlPath);
					desktop = Desktop.getDesktop();
					desktop.browse(uri);
				} else if (SystemUtils.getInstance().isUnix()) {
					urlPath = "https://www.vendor.example/desktop_linux"
							+ arquitectura;
					uri = new URI(urlPath);
					desktop = Desktop.getDesktop();
					desktop.browse(uri);
				} else if (SystemUtils.getInstance().isMac()) {
					urlPath = "https://www.vendor.example/desktop_mac";
					uri = new URI(urlPath);
					desktop = Desktop.getDesktop();
					desktop.browse(uri);
				}
			} catch (Exception e) {
				throw new i18nE(i18n.get("ERR_INTERNALERROR"), e);
			}
		}

		return selectedValue;
	}

}
