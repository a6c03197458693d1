package belvadex.gui;

import belvadex.lib.crypto.CertKey;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.SystemUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Brings up a dialog with the available Key-Certificate pairs to select one, and returns such selection
 */

public class SelectCertificateDialog {

	private String m_caption;

	private List<CertKey> m_ckList;

	public SelectCertificateDialog(String caption, List<CertKey> ckList) {
		m_caption = caption;

		List<CertKey> sortedCkList = new ArrayList<CertKey>(ckList);
		Collections.sort(sortedCkList,new Comparator<CertKey>() {
			@Override public int compare(CertKey ck1,CertKey ck2) { 
				String ck1SubjectCN = (ck1==null? "" : ck1.getSubjectCN());
				String ck2SubjectCN = (ck2==null? "" : ck2.getSubjectCN());
				return ck1SubjectCN.compareTo(ck2SubjectCN);
			}
		});
		m_ckList = sortedCkList;
	}

	public CertKey selectSigningCertificate() throws i18nE {
		try {
			GUI.showAlertUserAttention();
			
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
			UIManager.put("Panel.background", new Color(255, 255, 255));
	
			JLabel logoLabel = new JLabel(GUI.getBelvadexImageIconBanner());
	
			JComboBox<String> certList = new JComboBox<String>();
			for (CertKey ck : m_ckList)
				certList.addItem(ck.getSubjectCN() + " [" + ck.getSerialNumber() + "]");
	
			certList.setSelectedIndex(0);
	
			Object okButton = i18n.get("GUI_OKBUTTON");
			Object detailsButton = i18n.get("GUI_DETAILSBUTTON");
			Object cancelButton = i18n.get("GUI_CANCELBUTTON");
			
			final Object[] options = (SystemUtils.getInstance().isMac()? new Object[]{detailsButton, cancelButton, okButton} : new Object[]{okButton, cancelButton, detailsButton});
			Object[] message = new Object[] { logoLabel, m_caption, certList };
	
			JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, okButton);
	
			JDialog dialog = pane.createDialog(GUI.getRootFrame(), GUI.getWindowTitle());
			dialog.setIconImage(GUI.getBelvadexImageIcon().getImage());
	
			Object selectedValue = detailsButton;
			while (selectedValue == detailsButton) {
				pane.selectInitialValue();
				dialog.setFocusable(true);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
	
				selectedValue = pane.getValue();
	
				if (selectedValue == detailsButton)
					GUI.msgbox(m_ckList.get(certList.getSelectedIndex()).describe(true, true), null, true, true);
			}
	
			dialog.dispose();
			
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
