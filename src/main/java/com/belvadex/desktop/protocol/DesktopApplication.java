package com.belvadex.desktop.protocol;

import com.belvadex.desktop.protocol.services.IdazkiDesktopManager;
import com.belvadex.desktop.protocol.utils.DesktopProperties;
import com.belvadex.desktop.protocol.utils.DesktopUtils;
import com.belvadex.desktop.protocol.utils.ProxyModule;
import com.belvadex.desktop.protocol.utils.SplashScreenUtils;

import belvadex.gui.GUI;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.utils.Utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Punto de entrada de Idazki Desktop
 */
public class DesktopApplication extends JFrame {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The splash appears only when there is an argument and it is neither an idle nor a sayHello
	 * request. All other work runs later on the Swing event thread.
	 */
	public static void main(String[] args) throws Exception {
		// Splash screen
		if(args.length!=0 && !DesktopUtils.isIdazkiIdle(args[0]) && !DesktopUtils.isSayHelloRequest(args[0])) {
			// The splash is shown before invokeLater so it is visible while the event-thread task
			// starts. The finally block hides it on every path.
			SplashScreenUtils.getInstance().show();
		}
		// Multihilo
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try {
					// Recuperamos versión cliente
					String clientVersion = DesktopUtils.getClientVersion();

					Tracer.trace("desktop-protocol | input args: " + Arrays.asList(args));
					Tracer.trace("desktop-protocol | client version: " + clientVersion);

					// Sin argumentos entrada
					if(args.length == 0) {
						Tracer.trace("desktop-protocol | ejecucion sin argumentos");
						// Mostramos información de versión
						showVersionDialog();
					} else {
						// Obtenemos primer parametro
						String protURL = args[0];

						// Solicitud about
						if(DesktopUtils.isIdazkiAbout(protURL)){
							Tracer.trace("desktop-protocol | ejecucion idazki://about");
							// Mostramos información de versión
							showVersionDialog();
						}
						// SayHello
						else if(DesktopUtils.isSayHelloRequest(protURL)) {
							Tracer.trace("desktop-protocol | ejecucion sayHello");
							processSayHelloUrl(protURL);
						}
						// Idle
						else if(DesktopUtils.isIdazkiIdle(protURL)){
							Tracer.trace("desktop-protocol | ejecucion idle");
							startInvisibleDialog();
						}
						// Idazki
						else {
							Tracer.trace("desktop-protocol | ejecucion default");
							processDefaultUrl(protURL);
						}
					}
				}
				catch (Exception e) {
					Tracer.trace("Error", e);
					e.printStackTrace();
					GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);
				} catch (Error e) {
					Tracer.trace("Error ", e);
					e.printStackTrace();
					GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);
				}finally {
					// Cerramos explicitamente
					SplashScreenUtils.getInstance().hide();
					// Every path, success or error, ends the JVM with status -1 once the task
					// finishes. This also closes any Swing windows still open.
					if(args.length>0){
						System.exit(-1);
					}else{
						System.exit(-1);
					}
				}
			}

			/**
			 * Metodo que procesa protocolos por defecto
			 * 
			 * @param protURL
			 * @throws Exception
			 */
			private void processDefaultUrl(String protURL) throws Exception {
					// Obtenemos URL contra el que firmar y token
					String url = DesktopUtils.getServiceURL(protURL);
					String token = DesktopUtils.getToken(protURL);

					// Both values must parse. A missing one aborts before any proxy, SSL or
					// network setup.
					if (url == null || token == null) {
						throw new Exception("Parameters are malformed '" + protURL + "'");
					}
					else {
						Tracer.trace("desktop-protocol | url: " + url);
						Tracer.trace("desktop-protocol | token: " + token);
	
						// Inicializamos proxy
						initProxy();

						// SSL
						initSSL();
						
						// Conexión
						initTimeOutConnection();

						// Previamente que servidor este levantado
						String urlCheck = url + "/version/info/get";
						if(!Utils.isURLAccesible(urlCheck)) {
							throw new Exception("Server URL is not accesible '" + urlCheck + "'");
						}
						
						// Creación y llamada para ejecución
						IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
						desktop.executeAction();
					}
			}
		
			/**
			 * Metodo que procesa sayHello
			 * 
			 * @param protURL
			 * @throws Exception
			 */
			private void processSayHelloUrl(String protURL) throws Exception {
					// Obtenemos URL contra el que firmar y token
					String url = DesktopUtils.getServiceURLSayHello(protURL);
					String token = DesktopUtils.getTokenSayHello(protURL);
		
					if (url == null || token == null) {
						throw new Exception("Parameters are malformed '" + protURL + "'");
					}
					else {
						Tracer.trace("desktop-protocol | url: " + url);
						Tracer.trace("desktop-protocol | token: " + token);
	
						// Inicializamos proxy
						initProxy();
	
						// SSL
						initSSL();
		
						// Previamente que servidor este levantado
						String urlCheck = url + "/version/info/get";
						if(!Utils.isURLAccesible(urlCheck)) {
							throw new Exception("Server URL is not accesible '" + urlCheck + "'");
						}
						
						// Creación y llamada para ejecución
						IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
						desktop.sayHello();
					}
			}
		
			/**
			 * Metodo que muestra ventana con informacion. 
			 */
			private void showVersionDialog() {
				// Recuperamos informacion a mostrar
				String version = Parameter.VERSION;
				String sistema = System.getProperty("os.name");
				// Only "x86" and "i386" report 32. Any other value, including a missing property,
				// reports 64.
				String arquitectura = "x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch"))? "32" : "64";

				// Recuperamos y guardamos lenguaje que hay cargado
				int defaultLang = i18n.getLang();

				// Montamos mensaje según lenguaje y traducimos
				i18n.Message guiInitWithoutArgsMessage = i18n.get("GUI_INITWITHOUTARGS", version, sistema, arquitectura);
				// Castellano
				i18n.setLang(0);
				// setLang changes the global language, so the same message is translated once per
				// language and the saved language is restored afterwards.
				String guiInitWithoutArgsEsMessage = guiInitWithoutArgsMessage.translate();
				// Euskera
				i18n.setLang(1);
				String guiInitWithoutArgsEuMessage = guiInitWithoutArgsMessage.translate();
				// Vuelve a recuperar el guardado por defecto
				i18n.setLang(defaultLang);
				
				// The Euskera text is shown first and the Castellano text second.
				String message = guiInitWithoutArgsEuMessage + "<br/><br/>" + guiInitWithoutArgsEsMessage; 

				// Muestra dialogo con información
				GUI.messageHtmlDialog(message);
			}
			
			/**
			 * Metodo que se queda durante un tiempo ejecutando el cliente
			 * 
			 * @throws InterruptedException 
			 */
			private void startInvisibleDialog() throws InterruptedException  {
				// Keeps the client running for 5 seconds. After that the finally block exits the
				// process.
				Thread.sleep(5000);
			}
		});
	}
	
	public static void initSSL() throws NoSuchAlgorithmException, KeyManagementException {
		// Contexto TLS con los trust managers por defecto de la JVM: se validan la cadena de
		// certificados del servidor y, con el verificador por defecto, su nombre
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. Null trust managers mean the
		// JVM default trust store is used.
		sslContext.init(null, null, new java.security.SecureRandom());
		// This applies only to HttpsURLConnection instances created afterwards, so it must run
		// before the server probe.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
	
	public static void initProxy() {
		//Proxy
		Tracer.trace("desktop-protocol | Proxy module PRE: ");
		boolean proxyAuto = DesktopProperties.getPropertyBoolean(DesktopProperties.Keys.proxyAuto.name());
		Tracer.trace("desktop-protocol | proxyAuto: " + proxyAuto);
		if (proxyAuto) {
			String proxyAutoUser = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoUser.name());
			Tracer.trace("desktop-protocol | proxyAutoUser: " + proxyAutoUser);
			String proxyAutoPassword = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoPassword.name());
			// Never write the password itself to the trace
			Tracer.trace("desktop-protocol | proxyAutoPassword: "
					+ (proxyAutoPassword != null && !proxyAutoPassword.equals("") ? "****" : proxyAutoPassword));

			// Credentials are used only when both the user and the password are non-empty.
			// Otherwise the proxy is configured without authentication.
			if ((proxyAutoUser != null) && !(proxyAutoUser.equals(""))
				&& (proxyAutoPassword != null) && !(proxyAutoPassword.equals(""))) {
				ProxyModule proxyModule = new ProxyModule();
				proxyModule.configureProxy(proxyAutoUser, proxyAutoPassword);
			} else {
				ProxyModule proxyModule = new ProxyModule();
				proxyModule.configureProxy();
			}
		} else {
			String proxy = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxy.name());
			Tracer.trace("desktop-protocol | proxy: " + proxy);
			if (proxy == null) {
				// An absent property is stored as an empty string, so "proxy" is always set after
				// this branch.
				Parameter.set("proxy", "");
			} else {
				Parameter.set("proxy", proxy);
			}
		}
		Tracer.trace("desktop-protocol | Proxy module POST: ");
	}
	
	protected static void initTimeOutConnection() {
		String connectTimeOut = DesktopProperties.getPropertyString(DesktopProperties.Keys.connectTimeOut.name());
		String readTimeOut = DesktopProperties.getPropertyString(DesktopProperties.Keys.readTimeOut.name());

		// Values are stored as the raw strings, with no parsing. An absent key leaves any earlier
		// Parameter value in place.
		if (null != connectTimeOut) {
			Parameter.set("connectTimeOut", connectTimeOut);
		}

		if (null != readTimeOut) {
			Parameter.set("readTimeOut", readTimeOut);
		}
	}

}
