/*
 * Loads two layers of settings once, when the class is initialised. The system layer comes from
 * files in a per-OS install directory, and the default layer from classpath resources. In each
 * layer the proxy file is merged over the main file, and lookups take the system value whenever
 * the system layer holds the key. If the system files fail to load, that is only traced; if the
 * defaults fail, an error is shown and the process ends.
 */
package com.belvadex.desktop.protocol.utils;

import belvadex.gui.GUI;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.SystemUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DesktopProperties {

    /**
     * The getters take String keys, so these constants act as keys through name(); for example,
     * Keys.readTimeOut.name() is "readTimeOut".
     */
    public enum Keys {
        proxyAuto,
        proxyAutoUser,
        proxyAutoPassword,
        proxy,
        connectTimeOut,
        readTimeOut,
        enableMozillaKeyStore,
        showCNPinDialog
    }


    /**
     * Used only in the trace message for an unrecognised operating system.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String RESOURCE_SEPARATOR = "/";
    private static final String PROPERTIES_FILE_NAME = "izenpesigner-desktop.properties";
    private static final String PROPERTIES_PROXY_FILE_NAME = "izenpesigner-proxy.properties";

    private static final String WINDOWS_PROPERTIES_BASE_PATH =  "C:" + FILE_SEPARATOR + "Program Files"
                                                            + FILE_SEPARATOR + "Belvadex" + FILE_SEPARATOR + "idazki-desktop-protocol"
                                                            + FILE_SEPARATOR;
    private static final String LINUX_PROPERTIES_BASE_PATH =  FILE_SEPARATOR + "usr"
                                                            + FILE_SEPARATOR + "local" + FILE_SEPARATOR + "idazki-desktop"
                                                            + FILE_SEPARATOR;
    // Properties files live in the Contents/Java folder of the .app bundle
    private static final String MAC_PROPERTIES_BASE_PATH =  FILE_SEPARATOR + "Applications"
                                                            + FILE_SEPARATOR + "Idazki Protocolo.app"
                                                            + FILE_SEPARATOR + "Contents"
                                                            + FILE_SEPARATOR + "Java" + FILE_SEPARATOR;
    /**
     * This is a classpath resource path, so it uses "/" rather than the platform separator.
     */
    private static final String DEFAULT_PROPERTIES_BASE_PATH =  "/resources/";
    private static final String DEFAULT_PROPERTIES_FILE_PATH =  DEFAULT_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
    private static final String DEFAULT_PROPERTIES_PROXY_FILE_PATH =  DEFAULT_PROPERTIES_BASE_PATH + PROPERTIES_PROXY_FILE_NAME;
    /**
     * The two PROXY_* tables are only staging areas. After loading, SYSTEM_PROPERTIES and
     * DEFAULT_PROPERTIES each also hold their layer's proxy entries.
     */
    private static Properties SYSTEM_PROPERTIES = new Properties();
    private static Properties DEFAULT_PROPERTIES = new Properties();
    private static Properties PROXY_SYSTEM_PROPERTIES = new Properties();
    private static Properties PROXY_DEFAULT_PROPERTIES = new Properties();

    static {
        Tracer.trace("DesktopProperties.static | Leyendo propiedades del sistema...");
        String systemPropertyFilePath;
        String systemPropertyFilePathProxy;
        // The checks run Windows, then Unix, then Mac, and the first one that matches picks the
        // directory.
        if (SystemUtils.getInstance().isWindows()) {
            systemPropertyFilePath = WINDOWS_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
            systemPropertyFilePathProxy = WINDOWS_PROPERTIES_BASE_PATH + PROPERTIES_PROXY_FILE_NAME;
        } else if (SystemUtils.getInstance().isUnix()) {
            systemPropertyFilePath = LINUX_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
            systemPropertyFilePathProxy = LINUX_PROPERTIES_BASE_PATH + PROPERTIES_PROXY_FILE_NAME;
        } else if (SystemUtils.getInstance().isMac()) {
            systemPropertyFilePath = MAC_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
            systemPropertyFilePathProxy = MAC_PROPERTIES_BASE_PATH + PROPERTIES_PROXY_FILE_NAME;
        } else {
            Tracer.trace("Idazki desktop no esta preparado para ejecutarse en este sistema operativo: " + OS_NAME);
            systemPropertyFilePath = null;
            systemPropertyFilePathProxy = null;
        }
        if (systemPropertyFilePath != null) {
            try {
                // Both files are read in one try. If the main file loads but the proxy file is
                // missing, the main values stay in place and no proxy values are merged.
                InputStream inputStream = new FileInputStream(systemPropertyFilePath);
                SYSTEM_PROPERTIES.load(inputStream);
                inputStream.close();

                InputStream inputStreamProxy = new FileInputStream(systemPropertyFilePathProxy);
                PROXY_SYSTEM_PROPERTIES.load(inputStreamProxy);
                inputStreamProxy.close();

                // On a duplicate key, the proxy file's value replaces the main file's value.
                SYSTEM_PROPERTIES.putAll(PROXY_SYSTEM_PROPERTIES);

            } catch (Exception e) {
                Tracer.trace("No se ha podido leer el fichero de propiedades del sistema de " + systemPropertyFilePath +" - " + systemPropertyFilePathProxy, e);
            }
        } else {
            Tracer.trace("No se ha podido leer el fichero de propiedades del sistema de un sistema desconocido");
        }

        Tracer.trace("DesktopProperties.static | Leyendo propiedades por defecto...");
        try {
            // The defaults are mandatory: any failure here ends the application after the error
            // dialog.
            InputStream inputStream = Filesystem.getResource(DEFAULT_PROPERTIES_FILE_PATH);
            DEFAULT_PROPERTIES.load(inputStream);
            inputStream.close();

            InputStream inputStreamProxy = Filesystem.getResource(DEFAULT_PROPERTIES_PROXY_FILE_PATH);
            PROXY_DEFAULT_PROPERTIES.load(inputStreamProxy);
            inputStreamProxy.close();

            DEFAULT_PROPERTIES.putAll(PROXY_DEFAULT_PROPERTIES);

            Tracer.trace("DesktopProperties.static | Cargadas propiedades...");
        } catch (Exception e) {
            Tracer.trace("No se ha podido leer el fichero de propiedades por defecto de " + DEFAULT_PROPERTIES_FILE_PATH +" - " + DEFAULT_PROPERTIES_PROXY_FILE_PATH, e);
            i18n.Message errCannotLoadConfig = i18n.get("ERR_CANNOTLOADCONFIG");
            i18nE i18ne = new i18nE(errCannotLoadConfig, e);
            GUI.showException(i18ne);
            // The process ends with exit status 0, even though this is the error path.
            System.exit(0);
        }

    }

    /**
     * Uses containsKey rather than a null check, so a key present but empty in the system file
     * wins. Example: system "proxy=" and default "proxy=x" return "". A key found in neither layer
     * gives null.
     */
    public static String getPropertyString(String key) {
        String systemProperty = SYSTEM_PROPERTIES.getProperty(key);
        String defaultProperty = DEFAULT_PROPERTIES.getProperty(key);
        return (SYSTEM_PROPERTIES.containsKey(key)) ? systemProperty : defaultProperty;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A missing key therefore
     * gives false, never null, and so does "true " with trailing spaces, which Properties.load
     * keeps.
     */
    public static Boolean getPropertyBoolean(String key) {
        String systemProperty = SYSTEM_PROPERTIES.getProperty(key);
        String defaultProperty = DEFAULT_PROPERTIES.getProperty(key);
        return (SYSTEM_PROPERTIES.containsKey(key)) ? Boolean.parseBoolean(systemProperty) : Boolean.parseBoolean(defaultProperty);
    }

    /**
     * Trims before parsing, so "true " gives true here, while a missing key gives false.
     */
    public static boolean getPropertyBooleanDefaultFalse(String key) {
        String property = getPropertyString(key);
        return property != null && Boolean.parseBoolean(property.trim());
    }

}
