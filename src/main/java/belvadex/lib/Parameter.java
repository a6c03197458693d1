/*
 * Holds the program's configuration as one shared set of string properties keyed by the constants
 * below, plus a few static values read once when the class loads. The static block picks install
 * paths by operating system. It then loads version data from a bundled resource, PIN-cache and
 * logging settings from an installed properties file, and a cached pin and password from a file in
 * the user's home. The property set itself is built lazily by singleton() on the first getValue,
 * isOn, set or obtainTextMapNames call. It is filled with fixed defaults and a ';'-joined PKCS#11
 * library list read from an installed file; set changes it and clean resets it.
 */
package belvadex.lib;

import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.SystemUtils;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public class Parameter {
    /**
     * The version fields keep "undefined" or false unless the static block reaches the lines that
     * read core.properties.
     */
    public static String VERSION = "undefined";
    public static String TAG = "undefined";
    public static boolean VERSION_HAS_SUPPORT = false;
    /**
     * Set from the installed system properties file; absent keys give false and 0L, and a failed
     * load leaves these initial values.
     */
    public static boolean ENABLE_PIN_CACHE = false;
    /**
     * When maxPinSession is present, its value passes through Utils.getMaxPinSessionAllowed before
     * being stored here.
     */
    public static long MAX_PIN_SESSION = 0L;
    public static boolean LOG4J_APPEND = false;
    /**
     * Read from the cache file in the user's home; if that file loads but lacks the key the field
     * becomes null, while any earlier failure keeps "undefined".
     */
    public static String PIN = "undefined";
    public static String PASSWORD = "undefined";
    /**
     * Keys of entries in m_p; the constructor gives most of them a default, and the rest stay
     * unset, so getValue returns null for them until set() stores a value.
     */
    public static final String CRYPTO_WINUSEPKCS11 = "crypto-winusepkcs11";
    public static final String DLGCERTSEL_CERTFILTER = "dlgcertsel-certfilter";
    public static final String DLGCERTSEL_SELECTFIRST = "dlgcertsel-selectfirst";
    public static final String DLGCERTSEL_CHECKOCSP = "dlgcertsel-checkocsp";
    public static final String DLGCERTSEL_ENABLEOCSP = "dlgcertsel-enableocsp";
    public static final String DLGSIGN_SHOW = "dlgsign-show";
    public static final String TIMESTAMP_URL = "timestamp-url";
    public static final String TIMESTAMP_POLICYOID = "timestamp-policyoid";
    public static final String TIMESTAMP_HASHALGO = "timestamp-hashalgo";
    public static final String SIGNATURE_HASHALGO = "signature-hashalgo";
    public static final String SIGNATURE_SIGNERROLE = "signature-signerrole";
    public static final String SIGNATURE_PROTECTKEYINFO = "signature-protectkeyinfo";
    public static final String ADES_ADD_POLICY = "ades-add-policy";
    public static final String CADES_SIGNATURE_POLICY_OID = "cades-signature-policy-oid";
    public static final String CADES_SIGNATURE_POLICY_HASH = "cades-signature-policy-hash";
    public static final String CADES_SIGNATURE_POLICY_HASHALGO = "cades-signature-policy-hashalgo";
    public static final String PADES_SIGNATURE_POLICY_OID = "pades-signature-policy-oid";
    public static final String PADES_SIGNATURE_POLICY_HASH = "pades-signature-policy-hash";
    public static final String PADES_SIGNATURE_POLICY_HASHALGO = "pades-signature-policy-hashalgo";
    public static final String PADES_SIGNATURE_POLICY_QUALIFIER_URI = "pades-signature-policy-qualifier-uri";
    public static final String XADES_SIGNATURE_POLICY_ID_IDENTIFIER = "xades-signature-policy-id-identifier";
    public static final String XADES_SIGNATURE_POLICY_ID_DESCRIPTION = "xades-signature-policy-id-description";
    public static final String XADES_SIGNATURE_POLICY_HASH = "xades-signature-policy-hash";
    public static final String XADES_SIGNATURE_POLICY_HASHALGO = "xades-signature-policy-hashalgo";
    public static final String XADES_SIGNATURE_POLICY_QUALIFIER_URI = "xades-signature-policy-qualifier-uri";
    public static final String XADES_NODE_TO_SIGN_ROOT = "xades-node-to-sign-root";
    public static final String XADES_NODE_TO_SIGN_NAME = "xades-node-to-sign-name";
    public static final String SIGNATURE_CANONIZEXMLWITHCOMMENTS = "signature-canonizexmlwithcomments";
    public static final String PDF_SIGNATURE_LLX = "pdf-signature-llx";
    public static final String PDF_SIGNATURE_LLY = "pdf-signature-lly";
    public static final String PDF_SIGNATURE_URX = "pdf-signature-urx";
    public static final String PDF_SIGNATURE_URY = "pdf-signature-ury";
    public static final String PDF_SIGNATURE_PAGE = "pdf-signature-page";
    public static final String PDF_SIGNATURE_REASON = "pdf-signature-reason";
    public static final String PDF_SIGNATURE_LOCATION = "pdf-signature-location";
    public static final String PDF_SIGNATURE_CONTACT = "pdf-signature-contact";
    public static final String PDF_SIGNATURE_DATE = "pdf-signature-date";
    public static final String PDF_SIGNATURE_IMAGE = "pdf-signature-image";
    public static final String PDF_SIGNATURE_IMAGE_FOREGROUND = "pdf-signature-image-foreground";
    public static final String PDF_SIGNATURE_IMAGE_BYTES = "pdf-signature-image-bytes";
    public static final String PDF_SIGNATURE_IMAGE_FOREGROUND_BYTES = "pdf-signature-image-foreground-bytes";
    public static final String PDF_SIGNATURE_TEXT = "pdf-signature-text";
    public static final String PDF_SIGNATURE_TEXT_FONT = "pdf-signature-text-font";
    public static final String PDF_SIGNATURE_TEXT_FONT_NAME = "pdf-signature-text-font-name";
    public static final String PDF_SIGNATURE_TEXT_FONT_SIZE = "pdf-signature-text-font-size";
    public static final String PDF_SIGNATURE_TEXT_FONT_STYLE = "pdf-signature-text-font-style";
    public static final String PDF_SIGNATURE_TEXT_FONT_COLOR = "pdf-signature-text-font-color";
    public static final String PDF_SIGNATURE_TEXT_FONT_ENCODING = "pdf-signature-text-font-encoding";
    public static final String PDF_SIGNATURE_TEXT_FONT_EMBED = "pdf-signature-text-font-embed";
    public static final String PDF_SIGNATURE_TEXT_DATE = "pdf-signature-text-date";
    public static final String PDF_SIGNATURE_TEXT_DATE_FORMAT = "pdf-signature-text-date-format";
    public static final String PDF_SIGNATURE_TEXT_DATE_TIMEZONE = "pdf-signature-text-date-timezone";
    public static final String ESTIMATED_SIGNATURE_SIZE = "estimated-signature-size";
    public static final String VA_UNIVERSAL_OCSP_URL = "va-universal-ocsp-url";
    /**
     * Hash algorithm names in the form the Java security API expects; "SHA-256" is also the
     * default stored for each hash-algorithm key.
     */
    public static final String HASH_SHA1 = "SHA-1";
    public static final String HASH_SHA256 = "SHA-256";
    public static final String HASH_SHA512 = "SHA-512";
    public static final String OPTION_WAITPROGRESSDIALOG = "option-waitprogressdialog";
    public static final String OPTION_ALERTNOTVERIFICABLEDOCUMENT = "option-alertnotverificabledocument";
    /**
     * Its value is the ';'-separated list built in the constructor; JNAUtils.getSubjectsPKCS11
     * splits it on ';' and keeps only the paths that exist.
     */
    public static final String PKCS11_LIBRARYLIST = "crypto-pkcs11libs";
    public static final String LANG = "lang";
    public static final String PROXY = "proxy";
    public static final String CONNECT_TIMEOUT = "connectTimeOut";
    public static final String READ_TIMEOUT = "readTimeOut";
    public static final long MAX_PIN_SESSION_ALLOWED = 28800000L;
    public static final String SIGNATURE_DETTACHED_REF_URI = "signature-dettached-ref-uri";
    public static final String SIGNATURE_DETTACHED_REF_TYPE = "signature-dettached-ref-type";
    public static final String HASH_CANONIZEXMLWITHCOMMENTS = "hash-canonizexmlwithcomments";
    public static final String ENCRYPT_ALGORITHM = "PBEWithMD5AndDES";
    /**
     * Only used in the trace logged when the system is none of Windows, Unix or Mac.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String PROPERTIES_FILE_NAME = "izenpesigner-desktop.properties";
    private static final String PKCS11_FILE_NAME = "pkcs11.properties";
    /**
     * File in the user's home that the static block reads last, for the cached pin and password.
     */
    public static final String CACHE_PROPERTY_FILEPATH = USER_HOME + FILE_SEPARATOR + ".idazki-desktop-c.txt";
    private static final String WINDOWS_PROPERTIES_BASE_PATH = "C:" + FILE_SEPARATOR + "Program Files" + FILE_SEPARATOR + "Belvadex" + FILE_SEPARATOR + "idazki-desktop-protocol" + FILE_SEPARATOR;
    /**
     * Assigned in the static block, which runs after the field initializers above, so the paths
     * built there can use WINDOWS_PROPERTIES_BASE_PATH and the file names.
     */
    private static final String LINUX_PROPERTIES_BASE_PATH;
    private static final String MAC_PROPERTIES_BASE_PATH;
    /**
     * Both stay null when the operating system is not recognised.
     */
    private static String SYSTEM_PROPERTY_FILEPATH;
    private static String PKCS11_FILEPATH;
    /**
     * Shared instance created by singleton() and replaced by clean(); being public, code elsewhere
     * can also replace it.
     */
    public static Parameter m_gp = null;
    /**
     * Holds every configuration value as a string, so each reader parses numeric and boolean
     * settings itself.
     */
    private Properties m_p;

    /**
     * Fills the defaults. It reads PKCS11_FILEPATH, which the static block has already set,
     * because no instance can be built before class initialisation finishes.
     */
    protected Parameter() {
        this.m_p = new Properties();
        this.m_p.setProperty(PDF_SIGNATURE_LLX, "100");
        this.m_p.setProperty(PDF_SIGNATURE_LLY, "100");
        this.m_p.setProperty(PDF_SIGNATURE_URX, "200");
        this.m_p.setProperty(PDF_SIGNATURE_URY, "200");
        this.m_p.setProperty(PDF_SIGNATURE_PAGE, "1");
        this.m_p.setProperty(PDF_SIGNATURE_REASON, "");
        this.m_p.setProperty(PDF_SIGNATURE_LOCATION, "");
        this.m_p.setProperty(PDF_SIGNATURE_CONTACT, "");
        this.m_p.setProperty(PDF_SIGNATURE_IMAGE, "");
        this.m_p.setProperty(PDF_SIGNATURE_IMAGE_FOREGROUND, "");
        this.m_p.setProperty(TIMESTAMP_HASHALGO, "SHA-256");
        this.m_p.setProperty(TIMESTAMP_POLICYOID, "");
        this.m_p.setProperty(SIGNATURE_HASHALGO, "SHA-256");
        this.m_p.setProperty(TIMESTAMP_URL, "http://tsa.belvadex.com");
        this.m_p.setProperty(VA_UNIVERSAL_OCSP_URL, "http://ocsp.belvadex.com");
        this.m_p.setProperty(ESTIMATED_SIGNATURE_SIZE, "65000");
        this.m_p.setProperty(READ_TIMEOUT, "60000");
        this.m_p.setProperty(CONNECT_TIMEOUT, "60000");
        this.m_p.setProperty(ADES_ADD_POLICY, "");
        this.m_p.setProperty(XADES_SIGNATURE_POLICY_ID_IDENTIFIER, "urn:belvadex:policies:politicaExt:default");
        this.m_p.setProperty(XADES_SIGNATURE_POLICY_ID_DESCRIPTION, "Pol\u00edtica de firma belvadex 1.5");
        this.m_p.setProperty(XADES_SIGNATURE_POLICY_HASH, "MeyJB7Su/xRvuxbZPiqjk8c5PnFPhr3XKyqlql+48CI=");
        this.m_p.setProperty(XADES_SIGNATURE_POLICY_HASHALGO, "SHA-256");
        this.m_p.setProperty(XADES_SIGNATURE_POLICY_QUALIFIER_URI, "http://www.belvadex.com/politicafirma/");
        this.m_p.setProperty(XADES_NODE_TO_SIGN_ROOT, "false");
        this.m_p.setProperty(XADES_NODE_TO_SIGN_NAME, "");
        this.m_p.setProperty(CADES_SIGNATURE_POLICY_OID, "1.3.6.1.4.1.14777");
        this.m_p.setProperty(CADES_SIGNATURE_POLICY_HASH, "MeyJB7Su/xRvuxbZPiqjk8c5PnFPhr3XKyqlql+48CI=");
        this.m_p.setProperty(CADES_SIGNATURE_POLICY_HASHALGO, "SHA-256");
        this.m_p.setProperty(PADES_SIGNATURE_POLICY_OID, "1.3.6.1.4.1.14777");
        this.m_p.setProperty(PADES_SIGNATURE_POLICY_HASH, "MeyJB7Su/xRvuxbZPiqjk8c5PnFPhr3XKyqlql+48CI=");
        this.m_p.setProperty(PADES_SIGNATURE_POLICY_HASHALGO, "SHA-256");
        this.m_p.setProperty(PADES_SIGNATURE_POLICY_QUALIFIER_URI, "http://www.belvadex.com/politicafirma/");
        this.m_p.setProperty(SIGNATURE_SIGNERROLE, "");
        this.m_p.setProperty(SIGNATURE_PROTECTKEYINFO, "0");
        this.m_p.setProperty(SIGNATURE_CANONIZEXMLWITHCOMMENTS, "0");
        // Each line of the PKCS#11 file becomes one driver path, blank lines included; for
        // example, lines "a.so" and "b.so" produce "a.so;b.so".
        List<String> drivers = obtenerDrivers(PKCS11_FILEPATH);
        StringBuilder sb = new StringBuilder();
        for (String driver : drivers) {
            sb.append(driver).append(';');
        }
        // Drops the ';' appended after the last path; with no drivers sb stays empty and this is
        // skipped, which avoids deleteCharAt(-1) throwing.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        String driversTxt = sb.toString();
        this.m_p.setProperty(PKCS11_LIBRARYLIST, driversTxt);
        this.m_p.setProperty(DLGCERTSEL_CERTFILTER, "");
        this.m_p.setProperty(DLGCERTSEL_SELECTFIRST, "0");
        this.m_p.setProperty(DLGCERTSEL_CHECKOCSP, "1");
        this.m_p.setProperty(DLGCERTSEL_ENABLEOCSP, "1");
        this.m_p.setProperty(DLGSIGN_SHOW, "1");
        this.m_p.setProperty(CRYPTO_WINUSEPKCS11, "false");
        this.m_p.setProperty(PROXY, "");
        this.m_p.setProperty(SIGNATURE_DETTACHED_REF_URI, "urn:detached");
        this.m_p.setProperty(SIGNATURE_DETTACHED_REF_TYPE, "");
        this.m_p.setProperty(HASH_CANONIZEXMLWITHCOMMENTS, "");
    }

    /**
     * Builds the defaults on first use and returns that same instance afterwards, until clean() or
     * an outside assignment to m_gp replaces it.
     */
    private static Parameter singleton() {
        if (m_gp == null) {
            m_gp = new Parameter();
        }
        return m_gp;
    }

    /**
     * Replaces the shared instance with fresh defaults, dropping every value stored by set() and
     * rereading the PKCS#11 file.
     */
    public static void clean() {
        m_gp = new Parameter();
    }

    /**
     * Returns null for a key that has neither a default nor a value stored by set().
     */
    public static String getValue(final String parameterKey) {
        return singleton().m_p.getProperty(parameterKey);
    }

    /**
     * A per-call value in inputConfig wins over the shared one. The key only needs to be present,
     * so a key mapped to null returns null instead of falling back; a null map just uses the
     * shared value.
     */
    public static String getValue(final String parameter, final Map<String, String> inputConfig) {
        if (inputConfig != null && inputConfig.containsKey(parameter)) {
            return inputConfig.get(parameter);
        }
        return getValue(parameter);
    }

    /**
     * Only the exact string "1" counts as on, and "true", "0" or a missing key all give false. For
     * example, DLGCERTSEL_CHECKOCSP is on by default, while CRYPTO_WINUSEPKCS11, stored as
     * "false", is not.
     */
    public static boolean isOn(final String parameterKey) {
        final String value = singleton().m_p.getProperty(parameterKey);
        return value != null && "1".equals(value);
    }

    /**
     * Sorts the caller's entries into "font" and "date" maps by key prefix and drops null or empty
     * values; inputConfig must not be null. Because matching is by prefix,
     * "pdf-signature-text-font-size" lands in "font" and "pdf-signature-text-date-format" lands in
     * "date", while "pdf-signature-text" goes in neither.
     */
    public static Map<String, Map<String, String>> obtainTextMapNames(final Map<String, String> inputConfig) {
        final Map<String, Map<String, String>> mpMaps = new HashMap<String, Map<String, String>>();
        final Map<String, String> dateParametersMap = new HashMap<String, String>();
        final Map<String, String> fontParametersMap = new HashMap<String, String>();
        for (final Map.Entry<String, String> entry : inputConfig.entrySet()) {
            final String name = entry.getKey();
            final String value = entry.getValue();
            if (name.startsWith(PDF_SIGNATURE_TEXT_FONT) && value != null && value.length() > 0) {
                fontParametersMap.put(name, value);
            }
            if (name.startsWith(PDF_SIGNATURE_TEXT_DATE) && value != null && value.length() > 0) {
                dateParametersMap.put(name, value);
            }
        }
        mpMaps.put("font", fontParametersMap);
        mpMaps.put("date", dateParametersMap);
        return mpMaps;
    }

    /**
     * Same grouping, but over the shared properties; the constructor sets no key with either
     * prefix, so both maps stay empty until set() stores such keys.
     */
    public static Map<String, Map<String, String>> obtainTextMapNames() {
        final Map<String, Map<String, String>> mpMaps = new HashMap<String, Map<String, String>>();
        final Map<String, String> dateParametersMap = new HashMap<String, String>();
        final Map<String, String> fontParametersMap = new HashMap<String, String>();
        // The cast to String holds because m_p is only ever filled through setProperty.
        final Enumeration<?> e = singleton().m_p.propertyNames();
        while (e.hasMoreElements()) {
            final String name = (String) e.nextElement();
            final String value = singleton().m_p.getProperty(name);
            if (name.startsWith(PDF_SIGNATURE_TEXT_FONT) && value != null && value.length() > 0) {
                fontParametersMap.put(name, value);
            }
            if (name.startsWith(PDF_SIGNATURE_TEXT_DATE) && value != null && value.length() > 0) {
                dateParametersMap.put(name, value);
            }
        }
        mpMaps.put("font", fontParametersMap);
        mpMaps.put("date", dateParametersMap);
        return mpMaps;
    }

    /**
     * Stores the value, and for LANG also switches the language: "0" and "1" reach i18n.setLang as
     * 0 and 1, while any other value is stored but leaves the language unchanged.
     */
    public static void set(final String parameterKey, final String value) {
        singleton().m_p.setProperty(parameterKey, value);
        if (LANG.equals(parameterKey)) {
            if ("0".equals(value)) {
                i18n.setLang(0);
            } else if ("1".equals(value)) {
                i18n.setLang(1);
            }
        }
    }

    /**
     * Returns the file's lines in order; if the file cannot be opened (Scanner throws
     * FileNotFoundException), it logs the path and returns an empty list, so the library list
     * becomes empty.
     */
    private static List<String> obtenerDrivers(final String filepath) {
        final List<String> drivers = new ArrayList<String>();
        final File f = new File(filepath);
        try {
            final Scanner scanner = new Scanner(f, "UTF-8");
            while (scanner.hasNextLine()) {
                drivers.add(scanner.nextLine());
            }
            scanner.close();
        } catch (IOException e) {
            Tracer.trace("No se puede leer el fichero: " + filepath);
        }
        return drivers;
    }

    static {
        // Each install directory is built with the platform file separator and ends in one, so a
        // file name can be appended directly.
        LINUX_PROPERTIES_BASE_PATH = FILE_SEPARATOR + "usr" + FILE_SEPARATOR + "local" + FILE_SEPARATOR + "idazki-desktop" + FILE_SEPARATOR;
        MAC_PROPERTIES_BASE_PATH = FILE_SEPARATOR + "Applications" + FILE_SEPARATOR + "Idazki Protocolo.app" + FILE_SEPARATOR + "Contents" + FILE_SEPARATOR + "Java" + FILE_SEPARATOR;
        // All loading shares one try block: the first exception is logged and every later step is
        // skipped, so the remaining static fields keep their initial values.
        try {
            // Windows is tested before Unix and Mac, and the first match picks the directory for
            // both the main and the PKCS#11 properties files.
            if (SystemUtils.getInstance().isWindows()) {
                SYSTEM_PROPERTY_FILEPATH = WINDOWS_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
                PKCS11_FILEPATH = WINDOWS_PROPERTIES_BASE_PATH + PKCS11_FILE_NAME;
            } else if (SystemUtils.getInstance().isUnix()) {
                SYSTEM_PROPERTY_FILEPATH = LINUX_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
                PKCS11_FILEPATH = LINUX_PROPERTIES_BASE_PATH + PKCS11_FILE_NAME;
            } else if (SystemUtils.getInstance().isMac()) {
                SYSTEM_PROPERTY_FILEPATH = MAC_PROPERTIES_BASE_PATH + PROPERTIES_FILE_NAME;
                PKCS11_FILEPATH = MAC_PROPERTIES_BASE_PATH + PKCS11_FILE_NAME;
            } else {
                SYSTEM_PROPERTY_FILEPATH = null;
                PKCS11_FILEPATH = null;
                Tracer.trace("Idazki Desktop no esta preparado para ejecutarse en este sistema operativo: " + OS_NAME);
            }
            // Version data is read from a bundled resource; a missing "version" or "tag" key gives
            // null, and a missing "versionhassupport" key parses as false.
            byte[] data = Filesystem.readResourceContents("/resources/core.properties");
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(data));
            VERSION = properties.getProperty("version");
            TAG = properties.getProperty("tag");
            VERSION_HAS_SUPPORT = Boolean.parseBoolean(properties.getProperty("versionhassupport"));
            Tracer.trace("Fichero de propiedades cargado...");
            // The system file is loaded second; if it fails, the cache file is never read, so PIN
            // and PASSWORD keep "undefined".
            data = Filesystem.readFileContents(SYSTEM_PROPERTY_FILEPATH);
            properties = new Properties();
            properties.load(new ByteArrayInputStream(data));
            // Boolean.parseBoolean treats any text other than "true", in any letter case, as
            // false.
            ENABLE_PIN_CACHE = ((properties.getProperty("enablePinCache") == null) ? false : Boolean.parseBoolean(properties.getProperty("enablePinCache")));
            // Long.parseLong throws NumberFormatException on a non-numeric value, which ends the
            // block before LOG4J_APPEND and the cache file are read.
            MAX_PIN_SESSION = ((properties.getProperty("maxPinSession") == null) ? 0L : Utils.getMaxPinSessionAllowed(Long.parseLong(properties.getProperty("maxPinSession"))));
            LOG4J_APPEND = ((properties.getProperty("log4jAppend") == null) ? false : Boolean.parseBoolean(properties.getProperty("log4jAppend")));
            Tracer.trace("Fichero de propiedades del sistema cargado...");
            data = Filesystem.readFileContents(CACHE_PROPERTY_FILEPATH);
            properties = new Properties();
            properties.load(new ByteArrayInputStream(data));
            PIN = properties.getProperty("pin");
            PASSWORD = properties.getProperty("password");
            Tracer.trace("Fichero de propiedades de cacheo cargado...");
        } catch (Exception e) {
            Tracer.trace("Ha ocurrido un error al cargar el fichero de propiedades: " + e);
        }
    }
}
