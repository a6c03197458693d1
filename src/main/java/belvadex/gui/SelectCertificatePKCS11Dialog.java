package belvadex.gui;

import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.SystemUtils;

import java.awt.Color;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Brings up a dialog with the available Key-Certificate pairs to select one, and returns such selection
 */
public class SelectCertificatePKCS11Dialog {

	private String m_caption;

	private List<String> m_ckList;

	public SelectCertificatePKCS11Dialog(String caption, List<String> ckList) {
		m_caption = caption;

		m_ckList = ckList;
	}

	public String seleccionarCertificado() throws i18nE {
		try {
			GUI.showAlertUserAttention();
			
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
			UIManager.put("Panel.background", new Color(255, 255, 255));
	
			JLabel logoLabel = new JLabel(GUI.getBelvadexImageIconBanner());
	
			JComboBox<String> certList = new JComboBox<String>();
			for (String alias : m_ckList)
				certList.addItem(alias);
	
			certList.setSelectedIndex(0);
	
			Object okButton = i18n.get("GUI_OKBUTTON");
			Object cancelButton = i18n.get("GUI_CANCELBUTTON");
			
			final Object[] options = (SystemUtils.getInstance().isMac()? new Object[]{cancelButton, okButton} : new Object[]{okButton, cancelButton});
			Object[] message = new Object[] { logoLabel, m_caption, certList };
	
			JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, okButton);
	
			JDialog dialog = pane.createDialog(GUI.getRootFrame(), GUI.getWindowTitle());
			pane.selectInitialValue();
			
			dialog.setIconImage(GUI.getBelvadexImageIcon().getImage());
	
			dialog.setFocusable(true);
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			
			dialog.dispose();
	
			Object selectedValue = pane.getValue();
			
			// cerrar la ventana es cancelar
			if ((selectedValue == cancelButton) || selectedValue == null) {
				throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
			}
			
			return m_ckList.get(certList.getSelectedIndex());
		} catch (i18nE e) {
			throw e;
		} catch (Exception e) {
			/* Error interno. */
			throw new i18nE(i18n.get("ERR_INTERNALERROR"), e);
		}

	}
}
