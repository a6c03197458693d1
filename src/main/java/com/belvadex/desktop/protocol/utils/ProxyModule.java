/*
 * Installs JVM-wide proxy handling: a ProxySelector built from ProxySearch's default strategies,
 * and a default Authenticator that answers proxy credential challenges. The authenticator captures
 * the credentials passed to configureProxy and uses them for every later proxy challenge. When
 * either credential is null or empty, it prompts the user through the GUI on each challenge
 * instead. Proxy system properties are traced before and after installation for diagnosis. Each
 * call replaces the selector and authenticator installed by the previous call.
 */
package com.belvadex.desktop.protocol.utils;

import com.github.markusbernhardt.proxy.ProxySearch;

import belvadex.gui.GUI;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;

public class ProxyModule {

	/**
	 * With no credentials, every proxy challenge falls through to the GUI prompt.
	 */
	public void configureProxy(){
		configureProxy(null, null);
	}
	
	public void configureProxy(final String user, final String pass){
		Tracer.trace("desktop-protocol | Proxy configure: ");
		Tracer.trace("desktop-protocol | Proxy configure init user: " + user);
		Tracer.trace("desktop-protocol | Proxy configure http.useProxy: " + System.getProperty("http.useProxy"));
        Tracer.trace("desktop-protocol | Proxy configure http.proxyHost: " + System.getProperty("http.proxyHost"));
        Tracer.trace("desktop-protocol | Proxy configure http.proxyPort: " + System.getProperty("http.proxyPort"));
        Tracer.trace("desktop-protocol | Proxy configure https.proxyHost: " + System.getProperty("https.proxyHost"));
        Tracer.trace("desktop-protocol | Proxy configure https.proxyPort: " + System.getProperty("https.proxyPort"));
        Tracer.trace("desktop-protocol | Proxy configure socksProxyHost: " + System.getProperty("socksProxyHost"));
        Tracer.trace("desktop-protocol | Proxy configure socksProxyPort: " + System.getProperty("socksProxyPort"));
        // The selector built here is installed as the JVM default, so every later URL connection
        // consults it to choose a proxy per URI.
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();        
		ProxySelector myProxySelector = proxySearch.getProxySelector();
		
        // Install myProxySelector as default proxy selector.
        ProxySelector.setDefault(myProxySelector);
		// The default Authenticator is JVM-wide and is invoked whenever a server or proxy demands
		// credentials. user and pass stay captured in this anonymous class for as long as it
		// remains installed.
		Authenticator.setDefault(new Authenticator() {
	        @Override
	        protected PasswordAuthentication getPasswordAuthentication() {
	            // Return the information (a data holder that is used by Authenticator)
	        	Tracer.trace("desktop-protocol | getPasswordAuthentication");
	            // Only proxy challenges are answered here; server challenges go to the base
	            // Authenticator, which returns null, so no credentials are sent.
	            if (getRequestorType() == RequestorType.PROXY) {
	                try {
	                	Tracer.trace("desktop-protocol | Proxy configure RequestorType.PROXY");
	                	Tracer.trace("desktop-protocol | Proxy configure getPasswordAuthentication user: " + user);
	                	// Only whether a password exists is logged, never its characters.
	                	Tracer.trace("desktop-protocol | Proxy configure getPasswordAuthentication pass: " + (pass != null ? "****" : null));
	                	PasswordAuthentication passwordAuthentication;
	                	// Both values must be non-null and non-empty; for example, user set with
	                	// pass empty still triggers the prompt.
	                	if(user != null && !user.equals("") && pass != null && !pass.equals("")){
	                		passwordAuthentication = new PasswordAuthentication(user, pass.toCharArray());
	                	}else{
	                		passwordAuthentication = GUI.askUserAndPassword(i18n.get("GUI_PROXYCALLBACK").translate());
	                	}
	                	return passwordAuthentication;
					} catch (i18nE e) {
						// getPasswordAuthentication cannot declare checked exceptions, so a
						// translation lookup failure is rethrown unchecked.
						throw new RuntimeException(e);
					}
	                
	            }
	            else{
	            	return super.getPasswordAuthentication();
	            }
	        }
	    });
		
		// These traces repeat the earlier ones and add java.net.useSystemProxies, giving a
		// before-and-after view of the properties.
		Tracer.trace("http.useProxy: " + System.getProperty("http.useProxy"));
		Tracer.trace("http.proxyHost: " + System.getProperty("http.proxyHost"));
		Tracer.trace("http.proxyPort: " + System.getProperty("http.proxyPort"));
		Tracer.trace("https.proxyHost: " + System.getProperty("https.proxyHost"));
		Tracer.trace("https.proxyPort: " + System.getProperty("https.proxyPort"));
		Tracer.trace("socksProxyHost: " + System.getProperty("socksProxyHost"));
		Tracer.trace("socksProxyPort: " + System.getProperty("socksProxyPort"));
		Tracer.trace("java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies"));
		Tracer.trace("configureProxy end");
	}

}
