/*
 * Holds one item to be signed, given either as a file or as a byte array, together with any
 * signatures already present in it. The constructor runs extractSignatures at once, reading the
 * data and, depending on the chosen mode, parsing it with the PAdES, CAdES or XAdES helper. Any
 * failure there is only traced and leaves the signature info null. extractContent lets the user
 * view text bytes in a message box or save binary bytes to a chosen file.
 */
package belvadex.gui;

import belvadex.lib.crypto.CAdES;
import belvadex.lib.crypto.ObjectSignatureInformation;
import belvadex.lib.crypto.PAdES;
import belvadex.lib.crypto.XAdES;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Filesystem;

import java.io.File;

public class SignDialogEntry {

	/**
	 * Modes for extractSignatures; EXTRACT_FACTURAE_SIGNATURES has no case in its switch, so in
	 * that mode no signature info is produced.
	 */
	public static final int EXTRACT_NONE  = 0;
	public static final int EXTRACT_PDF_SIGNATURES        = 1;
	public static final int EXTRACT_CAdES_SIGNATURES		= 2;
	public static final int EXTRACT_XAdES_SIGNATURES		= 3;
	public static final int EXTRACT_PAdES_SIGNATURES		= 4;
	public static final int EXTRACT_FACTURAE_SIGNATURES		= 5;

	//  One of these two is not null:
	private File   m_elementFileName;
	private byte[] m_elementContents;
	/**
	 * Set only by the byte-array constructor; file entries keep the default false.
	 */
	private boolean m_elementContentsIsText;

	/**
	 * Null when extraction is off, unsupported for the mode, or failed.
	 */
	private ObjectSignatureInformation m_objectSignatureInformation;

	private int m_extractSignature;

	public File getFileName(){ return m_elementFileName; }
	public byte[] getContents(){ return m_elementContents; }
	public boolean isText(){ return m_elementContentsIsText; }

	public ObjectSignatureInformation getOSI(){ return m_objectSignatureInformation; }

	//Create entry with File to sign
	public SignDialogEntry(int extractSignature, File fileName) {
		// The signature mode is stored before extractSignatures runs, which reads it.
		this.m_elementFileName = fileName;
		this.m_elementContents = null;
		this.m_objectSignatureInformation = null;
		this.m_extractSignature = extractSignature;
		extractSignatures();
	}

	//Create entry with byte[] to sign
	public SignDialogEntry(int extractSignature, byte[] data, boolean isText) {
		this.m_elementFileName = null;
		this.m_elementContents = data;
		this.m_elementContentsIsText = isText;
		this.m_objectSignatureInformation = null;
		this.m_extractSignature = extractSignature;
		extractSignatures();
	}

	/**
	 * For a file entry it reads the whole file into memory; otherwise it parses the stored bytes.
	 * Both EXTRACT_PDF_SIGNATURES and EXTRACT_PAdES_SIGNATURES use the PAdES parser.
	 */
	public void extractSignatures() {
		try {
			if (this.m_extractSignature == EXTRACT_NONE) return;
			byte[] data;
			if (this.m_elementFileName != null) {
				data = Filesystem.readFileContents(this.m_elementFileName.getAbsolutePath());
			} else {
				data = this.m_elementContents;
			}

			switch(this.m_extractSignature) {
				case EXTRACT_PDF_SIGNATURES:
				case EXTRACT_PAdES_SIGNATURES:
					this.m_objectSignatureInformation = new PAdES().getSignatureInfo(data);
					break;
				case EXTRACT_CAdES_SIGNATURES:
					this.m_objectSignatureInformation = new CAdES().getSignatureInfo(data);
					break;
				case EXTRACT_XAdES_SIGNATURES:
					this.m_objectSignatureInformation = new XAdES().getSignatureInfo(data);
					break;
			}
		} catch(Throwable t) {
			// Catching Throwable keeps construction from failing; the entry then simply shows no
			// signatures.
			Tracer.trace("No se han podido extraer las firmas", t);
		}
	}

	/**
	 * Does nothing for file entries, since their contents are null.
	 */
	public void extractContent() {
		if (this.m_elementContents != null) {
			if (this.m_elementContentsIsText) {
				// Decodes with the platform default charset.
				GUI.msgbox(new String(this.m_elementContents), null, true, false);
			} else {
				try {
					String fileName;
					// Only PDF mode offers a "pdf" output filter; every other mode, including
					// PAdES, uses "*".
					if (this.m_extractSignature == EXTRACT_PDF_SIGNATURES) { // contents are a PDF
						fileName = GUI.selectOutputFile("pdf", null);
					} else {
						fileName = GUI.selectOutputFile("*", null);
					}
					Filesystem.writeContentsToFile(fileName, this.m_elementContents);
				} catch(i18nE e) {
					// dialogo de guardar cancelado
				} catch(Exception e) {
					GUI.showException(new i18nE(i18n.get("ERR_INTERNALERROR"), e));
				}
			}
		}
	}
}
