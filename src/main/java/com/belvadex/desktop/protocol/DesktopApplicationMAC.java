package com.belvadex.desktop.protocol;

import com.belvadex.desktop.protocol.mac.IdazkiOpenURIHandler;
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

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Punto de entrada del protocolo de escritorio. En Mac la URL llega a traves
 * del manejador de apertura de URIs; en el resto de sistemas por argumentos.
 */
public class DesktopApplicationMAC extends JFrame {

    private static final long serialVersionUID = 1L;
    private static boolean LISTENER_REGISTERED = false;
    private static String[] PARAMS = new String[] {};

    /**
     * @param args argumentos de la linea de comandos
     */
    public static void main(String[] args) throws Exception {

        // Only an os.name containing "OS X" takes the Mac path. There the command-line args are
        // never read, and only the handler's URL can become a parameter.
        boolean isMac = System.getProperty("os.name").contains("OS X");
        Tracer.trace("desktop-protocol mapeo de argumentos en MAC | es un MAC? : "+isMac );

        if (isMac) {
            Tracer.trace("desktop-protocol mapeo de argumentos en MAC | es un MAC pero registra el evento de open de la aplicacion ni nada similar");
            // En los mac se comporta de manera distinta, registro el listener
            if (!LISTENER_REGISTERED) {
                try {
                    // El manejador se registra en com.apple.eawt.Application al crearse
                    new IdazkiOpenURIHandler();
                } catch (NoClassDefFoundError e) {
                    Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Esta clase la tiene que aportar la jre de mac os x com.apple.eawt.Application y parece que no se encuentra");
                }
                Tracer.trace("desktop-protocol mapeo de argumentos en MAC | es un MAC pero no registra el open de la aplicacion APP ni nada similar REGISTRO");
                // Set even when the handler class is missing, so a repeated call to main in the
                // same JVM never tries to register again.
                LISTENER_REGISTERED = true;
            }

            // Si la URL aun no ha llegado, espero a ver si el evento la entrega a traves del objeto estatico
            if (IdazkiOpenURIHandler.URL == null) {
                Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Se dan las condiciones de carrera espero 1 segundos");
                try {
                    // Gives the open-URI event up to 3 seconds to fill IdazkiOpenURIHandler.URL. A
                    // URL arriving later is ignored, PARAMS stays empty and the version dialog is
                    // shown instead.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Excepcion en el Thread.sleep se dan las condiciones de carrera espero 5 segundos", e);
                }
                Tracer.trace("desktop-protocol mapeo de argumentos en MAC. IdazkiOpenURIHandler.URL: " + IdazkiOpenURIHandler.URL);
            }
            if (IdazkiOpenURIHandler.URL != null) {
                // On Mac, PARAMS holds at most one element, the URL.
                PARAMS = new String[1];
                PARAMS[0] = IdazkiOpenURIHandler.URL;
            }
        } else {

            Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: mapeo los argumentos al objeto intermedio parms " + args.length );
            Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: " + args.length);

            // En este caso tenemos un argumento en el codigo de Java si no no
            if (args != null && args.length > 0) {
                // With no args, PARAMS stays the empty array it was initialised with, never null,
                // so the length checks below always have an array.
                PARAMS = new String[args.length];
                for (int i = 0; i < args.length; i++) {
                    Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: " + i + ":" + args[i]);
                    PARAMS[i] = args[i];
                }
            }
        }

        Tracer.trace("desktop-protocol | despues de hacer la logica de lectura de parametros MAC los parametros params.length: " + PARAMS.length);
        for (String s : PARAMS) {
            Tracer.trace("desktop-protocol | despues de hacer la logica de lectura de parametros MAC los parametros params.value: " + s);
        }

        //Splash
        SplashScreenUtils.getInstance().show();

        // All URL handling runs later on the event dispatch thread. The splash is already visible
        // by then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                try {
                    Tracer.trace("desktop-protocol | input args: " + Arrays.asList(PARAMS));
                    int i = 0;
                    for (String arg : PARAMS) {
                        Tracer.trace("desktop-protocol | input arg[" + i + "]: " + arg);
                        i++;
                    }

                    Tracer.trace("desktop-protocol | client version: " + DesktopUtils.getClientVersion());
                    // Only PARAMS[0] picks the action; any further arguments are only traced.
                    if (PARAMS.length == 0) {
                        Tracer.trace("desktop-protocol | ejecucion sin argumentos");
                        // Si se ejecuto sin argumentos mostramos la versión
                        showVersionDialog();
                    } else {
                        // Si hay parametro
                        String protURL = PARAMS[0];
                        // The checks run in this order and the first match wins, so an about URL
                        // is never treated as sayHello or default.
                        if (DesktopUtils.isIdazkiAbout(protURL)) {
                            Tracer.trace("desktop-protocol | ejecucion idazki://about");
                            showVersionDialog();
                        } else if (DesktopUtils.isSayHelloRequest(protURL)) {
                            Tracer.trace("desktop-protocol | ejecucion sayHello");
                            processSayHelloUrl(protURL);
                        } else {
                            Tracer.trace("desktop-protocol | ejecucion default");
                            processDefaultUrl(protURL);
                        }
                    }
                } catch (Exception e) {
                    Tracer.trace("Error", e);
                    e.printStackTrace();
                    GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);

                } catch (Error e) {
                    Tracer.trace("Error ", e);
                    e.printStackTrace();
                    GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The splash is hidden on every path, including errors and idle calls.
                    SplashScreenUtils.getInstance().hide();
                    if (PARAMS.length > 0) {
                        if (DesktopUtils.isIdazkiIdle(PARAMS[0])) {
                            // En una llamada idle la aplicacion no se cierra
                            return;
                        }
                    }
                    // Reached after success and after errors alike, so the process always ends
                    // with status -1 (255 as seen by a POSIX shell). The only exception is an idle
                    // URL in PARAMS[0], where the return leaves the JVM running.
                    System.exit(-1);
                }
            }

            private void processDefaultUrl(String protURL) throws Exception {

                String url = DesktopUtils.getServiceURL(protURL);
                String token = DesktopUtils.getToken(protURL);

                // Both the service URL and the token must be extracted; if either is null the URL
                // is rejected as malformed.
                if (url != null && token != null) {
                    Tracer.trace("desktop-protocol | url: " + url);
                    Tracer.trace("desktop-protocol | token: " + token);

                    // Proxy and SSL are set up before the reachability probe and before the
                    // manager is built.
                    DesktopApplication.initProxy();
                    DesktopApplication.initSSL();

                    // Creamos el componente idazki
                    String urlCheck = url + "/version/info/get";
                    if (Utils.isURLAccesible(urlCheck)) {
                        IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
                        // Ejecutamos el componente
                        desktop.executeAction();
                    } else {
                        throw new Exception("Server URL is not accesible '" + urlCheck + "'");
                    }
                } else {
                    // En cualquier caso el protocolo no es correcto
                    throw new Exception("Parameters are malformed '" + protURL + "'");
                }
            }

            // Same flow as processDefaultUrl, but it uses the sayHello extractors and calls
            // sayHello instead of executeAction.
            private void processSayHelloUrl(String protURL) throws Exception {

                String url = DesktopUtils.getServiceURLSayHello(protURL);
                String token = DesktopUtils.getTokenSayHello(protURL);
                if (url != null && token != null) {
                    Tracer.trace("desktop-protocol | url: " + url);
                    Tracer.trace("desktop-protocol | token: " + token);
                    // Iniciamos los proxys
                    DesktopApplication.initProxy();
                    // Iniciamos el SSL
                    DesktopApplication.initSSL();

                    // Creamos el componente idazki
                    String urlCheck = url + "/version/info/get";
                    if (Utils.isURLAccesible(urlCheck)) {
                        IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
                        // Preguntamos al Isp cual es el susodicho desktop
                        desktop.sayHello();
                    } else {
                        throw new Exception("Server URL is not accesible '" + urlCheck + "'");
                    }
                } else {
                    // En cualquier caso el protocolo no es correcto
                    throw new Exception("Parameters are malformed '" + protURL + "'");
                }
            }

            private void showVersionDialog() {
                String version = Parameter.VERSION;
                String sistema = System.getProperty("os.name");
                // Only "x86" and "i386" report 32; every other os.arch value is shown as 64.
                String arquitectura = ("x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch")) ? "32" : "64");
                int defaultLang = i18n.getLang();
                // The message is built once here and translated below under each language.
                i18n.Message guiInitWithoutArgsMessage = i18n.get("GUI_INITWITHOUTARGS", version, sistema, arquitectura);

                // The global language is switched to 0 and then 1 to render both texts. It is
                // restored afterwards so later messages keep the caller's language.
                i18n.setLang(0);
                String guiInitWithoutArgsEsMessage = guiInitWithoutArgsMessage.translate();

                i18n.setLang(1);
                String guiInitWithoutArgsEuMessage = guiInitWithoutArgsMessage.translate();

                // Restauro el lenguage por defecto desde donde se invoco
                i18n.setLang(defaultLang);

                // El join entre idiomas lo realizo en el codigo interno
                String message = guiInitWithoutArgsEuMessage + "<br/><br/>" + guiInitWithoutArgsEsMessage;
                GUI.messageHtmlDialog(message);
            }
        });
    }

    /**
     * Inicializa el ssl con los trust managers por defecto de la JVM: se validan la cadena de
     * certificados del servidor y, con el verificador por defecto, su nombre
     */
    public static void initSSL() throws NoSuchAlgorithmException, KeyManagementException {
        // Delegates entirely to DesktopApplication.initSSL.
        DesktopApplication.initSSL();
    }

    /**
     * Inicializa los parametros con la informacion de configuracion del proxy
     */
    public static void initProxy() {
        Tracer.trace("desktop-protocol | Proxy module PRE: ");
        // Configuramos el proxy
        boolean proxyAuto = DesktopProperties.getPropertyBoolean(DesktopProperties.Keys.proxyAuto.name());
        Tracer.trace("desktop-protocol | proxyAuto: " + proxyAuto);
        if (proxyAuto) {
            // si es auto
            String proxyAutoUser = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoUser.name());
            Tracer.trace("desktop-protocol | proxyAutoUser: " + proxyAutoUser);
            String proxyAutoPassword = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoPassword.name());
            // The password is masked in the trace; a missing password is traced as null.
            Tracer.trace("desktop-protocol | proxyAutoPassword: " + (proxyAutoPassword == null ? null : "****"));
            // Credentials are used only when both user and password are non-null and non-empty.
            // Otherwise the proxy is configured without them.
            if (proxyAutoUser != null && !proxyAutoUser.equals("") && proxyAutoPassword != null && !proxyAutoPassword.equals("")) {
                // Si tienen incluido el usuario y el password
                ProxyModule proxyModule = new ProxyModule();
                proxyModule.configureProxy(proxyAutoUser, proxyAutoPassword);
            } else {
                // Si no tienen el usuario y el password
                ProxyModule proxyModule = new ProxyModule();
                proxyModule.configureProxy();
            }
        } else {
            // si no es auto
            String proxy = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxy.name());
            Tracer.trace("desktop-protocol | proxy: " + proxy);
            // A missing proxy property is stored as an empty string, so "proxy" is always
            // overwritten in this branch.
            if (proxy == null) {
                Parameter.set("proxy", "");
            } else {
                Parameter.set("proxy", proxy);
            }
        }
        Tracer.trace("desktop-protocol | Proxy module POST: ");
    }
}
