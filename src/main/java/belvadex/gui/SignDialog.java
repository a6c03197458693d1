/*
 * Builds a modal confirmation dialog that shows the signing certificate and the data about to be
 * signed, and reports whether the user pressed OK. Callers add entries with addSignatureEntry and
 * set the certificate with setSigningCertificate, then call doModal. doModal builds the whole
 * component tree only at that point, through initComponents, so both must already be set. The data
 * area is either a read-only text view for a single text entry or a table with one row per entry.
 * The table's buttons call back into each SignDialogEntry to show its content or its existing
 * signatures.
 */
package belvadex.gui;

import belvadex.gui.widgets.JComponentTable;
import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.i18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SignDialog extends JDialog {
	/**
	 * Entries in insertion order; row i of the data table shows entry i.
	 */
	private ArrayList<SignDialogEntry> m_entries;
	private JPanel guiDialogPanel;
	private JPanel guiButtonBar;
	private JButton guiCancelButton;
	private JButton guiOkButton;
	private JPanel guiTable;
	private JLabel guiLabelAlert;
	private JLabel guiLabelSubject;
	private JPanel guiTableHelperSubject;
	private JLabel guiSubject;
	private JLabel guiLabelIssuer;
	private JPanel guiTableHelperIssuer;
	private JLabel guiIssuer;
	private JLabel guiLabelSerial;
	private JPanel guiTableHelperSerial;
	private JLabel guiSerial;
	private JLabel guiLabelDataToSign;
	private JPanel guiTableHelperData;
	private JScrollPane guiDataScrollPanel;

	/**
	 * Stays true unless the OK action runs, so closing the window any other way counts as
	 * cancelling.
	 */
	private boolean cancelled;
	/**
	 * Must be non-null before doModal, because initComponents reads its subject, issuer and serial
	 * without a null check.
	 */
	private CertKey m_signCertificate;

	public SignDialog(){
		super(GUI.getRootFrame(), GUI.getWindowTitle(), true);
		this.setIconImage(GUI.getBelvadexImageIcon().getImage());
		this.m_entries = new ArrayList<SignDialogEntry>();
	}

	/**
	 * Chooses the data view: a plain text area only when there is exactly one entry, it holds
	 * bytes rather than a file, and it is flagged as text; every other case, including zero
	 * entries, gets the table.
	 */
	private Component getContentComponent(){
		if (m_entries.size() == 1 && m_entries.get(0).getContents() != null && m_entries.get(0).isText()) {
			String text;
			try {
				// Text is decoded as UTF-8; the catch falls back to the platform default charset.
				text = new String(m_entries.get(0).getContents(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				text = new String(m_entries.get(0).getContents());
			}
			// 20 rows by 60 columns sets the preferred size; the enclosing scroll pane handles
			// longer text.
			JTextArea jta = new JTextArea(text, 20, 60);
			jta.setEditable(false);
			return jta;
		} else {
			// Three columns: 1-based row number, the object itself, and its count of existing
			// signatures.
			JComponentTable guiDataTable = new JComponentTable(m_entries.size(), 3);
			guiDataTable.setPreferredScrollableViewportSize(new Dimension(500, 200));
			// The number and signature columns are pinned to 20 and 60 pixels, so the object
			// column takes the remaining width.
			guiDataTable.getColumnModel().getColumn(0).setHeaderValue("#");
			guiDataTable.getColumnModel().getColumn(0).setMinWidth(20);
			guiDataTable.getColumnModel().getColumn(0).setMaxWidth(20);
			guiDataTable.getColumnModel().getColumn(1).setHeaderValue(i18n.get("GUI_OBJECTTOSIGN").translate());
			guiDataTable.getColumnModel().getColumn(2).setHeaderValue(i18n.get("GUI_SIGNATURES").translate());
			guiDataTable.getColumnModel().getColumn(2).setMinWidth(60);
			guiDataTable.getColumnModel().getColumn(2).setMaxWidth(60);
			
			for (int i = 0; i < this.m_entries.size(); i++){
				final SignDialogEntry entry = m_entries.get(i);
				// Displayed numbers start at 1, so the third entry (i = 2) shows "3".
				guiDataTable.setValueAt(new JLabel("" + (i + 1)), i, 0);

				// File entries only show the file's name; only in-memory entries get a button that
				// can display or save their bytes.
				if (entry.getContents() == null) { // is a file instead of byte[]
					guiDataTable.setValueAt(new JLabel (entry.getFileName().getName()), i, 1);
				} else {
					String text = "";
					if (entry.isText()) {
						text = i18n.get("GUI_TEXTDATA").translate();
					} else {
						text = i18n.get("GUI_BINARYDATA").translate();
					}
					// The entry is captured as a final local so the anonymous action can call back
					// into it when clicked.
					guiDataTable.setValueAt(new JButton(new AbstractAction(text) {
						public void actionPerformed(ActionEvent evt) {// extract & show contents
							entry.extractContent();
						}
					}), i, 1);
				}

				// A button labelled with the count appears only when signatures were found; for
				// example two found signatures give a button "2" that opens the signatures dialog.
				// A null OSI or an empty list leaves a blank label.
				if (entry.getOSI() != null && entry.getOSI().signatures().size() > 0) {
					guiDataTable.setValueAt(new JButton(new AbstractAction(""+entry.getOSI().signatures().size()) {
						public void actionPerformed(ActionEvent evt) {// show existing signatures
							new ObjectSignaturesDialog(entry.getOSI()).show();
						}
					}), i, 2);
				} else {
					guiDataTable.setValueAt(new JLabel(""), i, 2);
				}
				// A 25-pixel row height leaves room for the buttons placed in the cells.
				guiDataTable.setRowHeight(i, 25);
			}
			return guiDataTable;
		}
	}
	
	/**
	 * Creates and lays out every widget, fills the certificate fields and the data view, then
	 * sizes and positions the dialog; it reads m_signCertificate and m_entries, so it runs from
	 * doModal after both are supplied.
	 */
	private void initComponents(){
		guiDialogPanel = new JPanel();
		guiButtonBar = new JPanel();
		guiCancelButton = new JButton();
		guiOkButton = new JButton();
		guiTable = new JPanel();
		guiLabelAlert = new JLabel();
		guiLabelSubject = new JLabel();
		guiTableHelperSubject = new JPanel();
		guiSubject = new JLabel();
		guiLabelIssuer = new JLabel();
		guiTableHelperIssuer = new JPanel();
		guiIssuer = new JLabel();
		guiLabelSerial = new JLabel();
		guiTableHelperSerial = new JPanel();
		guiSerial = new JLabel();
		guiLabelDataToSign = new JLabel();
		guiTableHelperData = new JPanel();
		guiDataScrollPanel = new JScrollPane();

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());

		// .GUI ==========================================================

		guiDialogPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
		guiDialogPanel.setLayout(new BorderLayout());

		// .BUTTON BAR ======================================================

		guiButtonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
		// Column 0 has weight 1.0 and takes all spare width, pushing OK (85 px) and Cancel (80 px)
		// to the right edge.
		guiButtonBar.setLayout(new GridBagLayout());
		((GridBagLayout) guiButtonBar.getLayout()).columnWidths = new int[] {
				0, 85, 80 };
		((GridBagLayout) guiButtonBar.getLayout()).columnWeights = new double[] {
				1.0, 0.0, 0.0 };

		// Inside the anonymous actions "this" would refer to the action, so the dialog is captured
		// here for dispose.
		final JDialog thisDialog = this;
		// .OK BUTTON
		guiOkButton.setAction(new AbstractAction(i18n.get("GUI_OKBUTTON")
				.translate()) {
			public void actionPerformed(ActionEvent evt) {
				// Only this path clears the cancelled flag set in doModal; dispose then ends the
				// modal show call.
				cancelled = false;
				thisDialog.dispose();
			}
		});
		guiButtonBar.add(guiOkButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// .CANCEL BUTTON
		guiCancelButton.setAction(new AbstractAction(i18n.get("GUI_CANCELBUTTON")
				.translate()) {
			public void actionPerformed(ActionEvent evt) {
				// Leaves cancelled as true, so doModal returns false.
				thisDialog.dispose();
			}
		});
		guiButtonBar.add(guiCancelButton, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 5), 0, 0));


		guiDialogPanel.add(guiButtonBar, BorderLayout.SOUTH);

		// FORM PANEL =======================================
		guiTable.setLayout(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED },
				{ TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, TableLayout.PREFERRED } }));
		((TableLayout) guiTable.getLayout()).setHGap(2);
		((TableLayout) guiTable.getLayout()).setVGap(3);

		// ---- i18n("GUI_YOUREGOINGTOSIGNWITHTHEFOLLOWINGDATA") ----.ALERT
		guiLabelAlert.setText(i18n.get("GUI_YOUREGOINGTOSIGNWITHTHEFOLLOWINGDATA").translate());
		// Derives a font that is 5 points larger and has bold cleared, so the heading stands out
		// without being bold.
		guiLabelAlert.setFont(guiLabelAlert.getFont().deriveFont(
				guiLabelAlert.getFont().getStyle() & ~Font.BOLD,
				guiLabelAlert.getFont().getSize() + 5f));
		guiLabelAlert.setHorizontalAlignment(SwingConstants.LEFT);
		guiTable.add(guiLabelAlert, new TableLayoutConstraints(0, 0, 0, 0,
				TableLayout.FULL, TableLayout.FULL));

		// ---- i18n("GUI_CERTIFICATEISSUEDTO") ----.SUBJECT TITLE
		guiLabelSubject.setText(i18n.get("GUI_CERTIFICATEISSUEDTO").translate());
		guiLabelSubject.setFont(guiLabelSubject.getFont().deriveFont(guiLabelSubject.getFont().getStyle() | Font.BOLD));
		// The form uses a single column with one widget per row; rows 2 to 9 alternate bold title
		// and value panel.
		guiTable.add(guiLabelSubject, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.FULL, TableLayout.FULL));


		// .SUBJECT
		guiTableHelperSubject.setLayout(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED } }));
		((TableLayout) guiTableHelperSubject.getLayout()).setHGap(5);
		((TableLayout) guiTableHelperSubject.getLayout()).setVGap(5);

		guiSubject.setText(m_signCertificate.getSubjectCN());
		// Each value goes into column 1 of a two-column helper panel whose column 0 stays empty,
		// so the value sits one 5-pixel gap to the right of its title.
		guiTableHelperSubject.add(guiSubject, new TableLayoutConstraints(1, 0,
				1, 0, TableLayout.FULL, TableLayout.FULL));

		guiTable.add(guiTableHelperSubject, new TableLayoutConstraints(0, 3, 0,
				3, TableLayout.FULL, TableLayout.FULL));

		// ---- i18n("GUI_CERTIFICATEISSUEDFROM") ----.ISSUER TITLE
		guiLabelIssuer.setText(i18n.get("GUI_CERTIFICATEISSUEDFROM").translate());
		guiLabelIssuer.setFont(guiLabelIssuer.getFont().deriveFont(guiLabelIssuer.getFont().getStyle() | Font.BOLD));
		guiTable.add(guiLabelIssuer, new TableLayoutConstraints(0, 4, 0, 4,	TableLayout.FULL, TableLayout.FULL));


		// .ISSUER
		guiTableHelperIssuer.setLayout(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED } }));
		((TableLayout) guiTableHelperIssuer.getLayout()).setHGap(5);
		((TableLayout) guiTableHelperIssuer.getLayout()).setVGap(5);

		guiIssuer.setText(m_signCertificate.getIssuerCN());
		guiTableHelperIssuer.add(guiIssuer, new TableLayoutConstraints(1, 0, 1,
				0, TableLayout.FULL, TableLayout.FULL));
		guiTable.add(guiTableHelperIssuer, new TableLayoutConstraints(0, 5, 0,
				5, TableLayout.FULL, TableLayout.FULL));

		// ---- i18n("GUI_CERTIFICATESERIALNUMBER")----.SERIAL TITLE
		guiLabelSerial.setText(i18n.get("GUI_CERTIFICATESERIALNUMBER").translate());

		guiLabelSerial.setFont(guiLabelSerial.getFont().deriveFont(guiLabelSerial.getFont().getStyle() | Font.BOLD));
		guiTable.add(guiLabelSerial, new TableLayoutConstraints(0, 6, 0, 6,	TableLayout.FULL, TableLayout.FULL));

		// .SERIAL
		guiTableHelperSerial.setLayout(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED } }));
		((TableLayout) guiTableHelperSerial.getLayout()).setHGap(5);
		((TableLayout) guiTableHelperSerial.getLayout()).setVGap(5);

		guiSerial.setText(m_signCertificate.getSerialNumber());
		guiTableHelperSerial.add(guiSerial, new TableLayoutConstraints(1, 0, 1,	0, TableLayout.FULL, TableLayout.FULL));
		guiTable.add(guiTableHelperSerial, new TableLayoutConstraints(0, 7, 0, 7, TableLayout.FULL, TableLayout.FULL));

		// ---- i18n("GUI_DATATHATWILLBESIGNED")----.DATA TO SIGN TITLE
		guiLabelDataToSign.setText(i18n.get("GUI_DATATHATWILLBESIGNED").translate());
		guiLabelDataToSign.setFont(guiLabelDataToSign.getFont().deriveFont(guiLabelDataToSign.getFont().getStyle() | Font.BOLD));
		guiTable.add(guiLabelDataToSign, new TableLayoutConstraints(0, 8, 0, 8, TableLayout.FULL, TableLayout.FULL));

		// .DATA TO SIGN
		guiTableHelperData.setLayout(new TableLayout(new double[][] {
				{ TableLayout.PREFERRED, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED } }));
		((TableLayout) guiTableHelperData.getLayout()).setHGap(5);
		((TableLayout) guiTableHelperData.getLayout()).setVGap(5);

		// The data view is built here, so entries added after doModal starts are not shown.
		guiDataScrollPanel.setViewportView(getContentComponent());
		guiTableHelperData.add(guiDataScrollPanel, new TableLayoutConstraints(1, 0, 1, 0, TableLayout.FULL, TableLayout.FULL));
		guiTable.add(guiTableHelperData, new TableLayoutConstraints(0, 9, 0, 9, TableLayout.FULL, TableLayout.FULL));

		guiDialogPanel.add(guiTable, BorderLayout.CENTER);

		contentPane.add(guiDialogPanel, BorderLayout.CENTER);

		// pack must run before centring, so the final size is known when the position is computed.
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
	}

	/**
	 * Resets cancelled, builds the UI, and blocks in show until the modal dialog is closed; it
	 * returns true only if OK was pressed.
	 */
	public boolean doModal(){
		this.cancelled = true;
		this.initComponents();
		this.show();
		return !this.cancelled;
	}

	/**
	 * Entries must be added before doModal, since the data view is built from the list at that
	 * point.
	 */
	public void addSignatureEntry(SignDialogEntry entry){
		this.m_entries.add(entry);
	}

	public void setSigningCertificate(CertKey ck){
		this.m_signCertificate = ck;
	}
}
