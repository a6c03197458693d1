package belvadex.gui;

import javax.swing.SwingWorker;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	JProgressBar m_dpb;

	JLabel m_label;

	int m_max = 150;

	String textoGenerar;
	String textoFirmando;

	Timer m_timer;

	public ProgressDialog() {
		super(GUI.getRootFrame(), GUI.getWindowTitle(), true);
	}

	public void setup(int max, SwingWorker dw) throws i18nE {
		try {
			setIconImage(GUI.getBelvadexImageIcon().getImage());

			JButton cancelButton = new JButton();
			cancelButton.setText(i18n.get("GUI_PROCESOFIRMACANCELAR").translate());
			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					dw.cancel(true);
					forceCloseWithException();
				}
			});

			m_dpb = new JProgressBar(0, m_max);
			m_dpb.setValue(0);
			m_label = new JLabel("");

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(BorderLayout.NORTH, new JLabel(GUI.getBelvadexImageIconBanner()));

			Object buttons[] = { cancelButton };
			Object message[] = { m_label, m_dpb };

			JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, buttons, buttons[0]);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			panel.add(BorderLayout.SOUTH, pane);

			getContentPane().add(BorderLayout.SOUTH, panel);

			setSize(GUI.getBelvadexImageIconBanner().getIconWidth(), GUI.getBelvadexImageIconBanner().getIconHeight() + 100);

			Dimension dim = getToolkit().getScreenSize();
			Rectangle abounds = getBounds();

			setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

			if (max==1) {
				m_label.setText(i18n.get("GUI_PROCESOFIRMAPREPARAR").translate());
				textoGenerar=i18n.get("GUI_PROCESOFIRMAGENERAR").translate();
				textoFirmando=i18n.get("GUI_PROCESOFIRMAFIRMAR").translate();
			}
			else {
				m_label.setText(MessageFormat.format(i18n.get("GUI_PROCESOFIRMAPREPARARBATCH").translate(),max));
				textoGenerar=MessageFormat.format(i18n.get("GUI_PROCESOFIRMAGENERARBATCH").translate(),max);
				textoFirmando=MessageFormat.format(i18n.get("GUI_PROCESOFIRMAFIRMARBATCH").translate(),max);
			}
			
			
			m_timer = new Timer(200, new ActionListener() {
				int count = 0;

				int progress = 0;

				@Override
				public void actionPerformed(ActionEvent e) {
					if (count == 1) {
						m_label.setText(textoGenerar);
					} else if (count >= 2) {
						m_label.setText(textoFirmando);
					}
					
					count++;
					if (progress == m_max) {
						progress = 0;
					}
					m_dpb.setValue(progress);
					progress++;
				}
			});

			m_timer.setRepeats(true);
			m_timer.start();
		} catch (Exception e) {
			throw new i18nE(i18n.get("ERR_INTERNALERROR"), e);
		}
	}

	public void forceCloseWithException() {
		if (m_timer != null) {
			m_timer.stop();
		}
		dispose();
		throw new RuntimeException(new i18nE(i18n.get("ERR_CANCELEDBYUSER")));
	}

	public void forceClose() {
		if (m_timer != null) {
			m_timer.stop();
		}
		dispose();
	}
}
