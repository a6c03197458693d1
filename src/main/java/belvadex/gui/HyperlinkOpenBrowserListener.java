/*
 * Handles hyperlink events from a Swing HTML text component: only activation is acted on, and its
 * URL goes to the desktop browser when the platform supports browsing, otherwise the case is
 * traced.
 */
package belvadex.gui;

import belvadex.lib.Tracer;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Abre en el navegador los enlaces que se pulsan en un texto HTML.
 */
public class HyperlinkOpenBrowserListener implements HyperlinkListener {

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}
		try {
			// A null URL leaves only the link's description text to log.
			if (e.getURL() == null) {
				Tracer.trace("Enlace sin URL: " + e.getDescription());
			} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(e.getURL().toURI());
			} else {
				Tracer.trace("No se puede abrir el navegador para " + e.getURL());
			}
		} catch (Exception ex) {
			Tracer.trace("Error al abrir el enlace " + e.getURL(), ex);
		}
	}
}
