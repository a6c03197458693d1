package com.belvadex.desktop.protocol.mac;

import com.apple.eawt.AppEvent;

import belvadex.lib.Tracer;

@SuppressWarnings("restriction")
public class IdazkiOpenURIHandler implements com.apple.eawt.OpenURIHandler {
	// Last URI received from the system, read by the rest of the application
	public static volatile String URL = null;
	
	/**
	 * Creating an instance registers it as the application's open-URI handler.
	 */
	public IdazkiOpenURIHandler() {
		com.apple.eawt.Application.getApplication().setOpenURIHandler(this);
	}
	
	@Override
	public void openURI(AppEvent.OpenURIEvent event) {
		Tracer.trace("openURI() -> " +event.getURI().toString());
		// Each event overwrites the previous value, so only the latest URI is kept.
		URL = event.getURI().toString();
	}
}
