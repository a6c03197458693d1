/*
 * Turns custom-scheme protocol URLs into an HTTP or HTTPS service base and a token, recognises the
 * hello, about and idle request forms, and compares the client version with bounds sent by the
 * server. URL parts are picked by position from the end after splitting on "/". The version checks
 * read the minimum, maximum and latest versions from the server's IdazkiProtocolVersionVO.
 */
package com.belvadex.desktop.protocol.utils;

import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolVersionVO;

/**
 * Utilidades.
 */
public class DesktopUtils {

    /**
     * Fallback version used when the jar manifest gives no implementation version.
     */
    public static final String IDAZKI_VERSION = "3.6.1";

    /**
     * Marker segment placed before the token: PathHttps selects https, and any other value selects
     * http.
     */
    public static final String PathHttp = "h";
    public static final String PathHttps = "s";

    public static String getServiceURL(String protURL) {
        String parentUrl = protURL.substring(0, protURL.lastIndexOf("/"));
        String url = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
        String[] array = protURL.split("/");
        String isHttps = array[array.length-2];
        if (isHttps.equals(PathHttps)) {
            url = url.replaceFirst("idazki", "https");
        } else {
            url = url.replaceFirst("idazki", "http");
        }
        return url;
    }

    /**
     * String.split removes trailing empty strings, so for "a/b/" this returns "b", not "".
     */
    public static String getToken(String protURL) {
        String[] array = protURL.split("/");
        return array[array.length-1];
    }

    /**
     * This is a case-sensitive suffix test, so a URL ending in "Hello" is not matched.
     */
    public static Boolean isSayHelloRequest(String protURL) {
        if (protURL == null) {
            return false;
        }
        return protURL.endsWith("hello");
    }

    public static Boolean isIdazkiAbout(String protURL) {
        return (protURL == null) ? false : protURL.toLowerCase().startsWith("idazki://about");
    }

    public static boolean isIdazkiIdle(String protURL) {
        return (protURL == null) ? false : protURL.toLowerCase().startsWith("idazki://idle");
    }

    public static String getServiceURLSayHello(String protURL) {
        String parentUrl = protURL.substring(0, protURL.lastIndexOf("/"));
        parentUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
        String url = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
        String[] array = protURL.split("/");
        String isHttps = array[array.length-3];
        if (isHttps.equals(PathHttps)) {
            url = url.replaceFirst("idazki", "https");
        } else {
            url = url.replaceFirst("idazki", "http");
        }
        return url;
    }

    public static String getTokenSayHello(String protURL) {
        String[] array = protURL.split("/");
        return array[array.length-2];
    }

    /**
     * Reads Implementation-Version from the package manifest and falls back to IDAZKI_VERSION when
     * it is absent or empty.
     */
    public static String getClientVersion() {
        String version = DesktopUtils.class.getPackage().getImplementationVersion();
        if (version == null || version.length() < 1) {
            version = IDAZKI_VERSION;
        }
        return version;
    }

    /**
     * Dashes become dots first, so "2.1-casads" is parsed as "2.1.casads". The result is true only
     * when compareTo returns exactly 1.
     */
    public static boolean isClientTooNew(IdazkiProtocolVersionVO serviceVersion, String currentVersion) {
        currentVersion = currentVersion.replace("-", ".");
        Version versionCurrent = new Version(currentVersion);
        Version versionMax = new Version(serviceVersion.getClientMaxVersion());
        if (versionCurrent.compareTo(versionMax) == 1) {
            return true;
        }
        return false;
    }

    /**
     * The result is true only when compareTo returns exactly -1 against the server's minimum
     * version.
     */
    public static boolean isClientTooOld(IdazkiProtocolVersionVO serviceVersion, String currentVersion) {
        currentVersion = currentVersion.replace("-", ".");
        Version versionCurrent = new Version(currentVersion);
        Version versionMin = new Version(serviceVersion.getClientMinVersion());
        if (versionCurrent.compareTo(versionMin) == -1) {
            return true;
        }
        return false;
    }

    /**
     * The client must be at least the minimum and compare exactly -1 against the latest version,
     * so a client already at the latest version is not updateable.
     */
    public static boolean isClientUpdateable(IdazkiProtocolVersionVO serviceVersion, String currentVersion) {
        currentVersion = currentVersion.replace("-", ".");
        Version versionCurrent = new Version(currentVersion);
        Version versionMin = new Version(serviceVersion.getClientMinVersion());
        Version versionLast = new Version(serviceVersion.getClientLastVersion());
        if (versionCurrent.compareTo(versionMin) >= 0 && versionCurrent.compareTo(versionLast) == -1) {
            return true;
        }
        return false;
    }

    /**
     * A manual check that prints the three version tests for a sample bound object, then the hello
     * parsing of a sample URL.
     */
    public static void main(String[] args) {
        IdazkiProtocolVersionVO serviceVersion = new IdazkiProtocolVersionVO("1.0", "2.0", "2.0", "2.0", "2.0", "2.0", "http://laurldedescarga");
        System.out.println(isClientTooNew(serviceVersion, "2.1-casads"));
        System.out.println(isClientTooOld(serviceVersion, "0.0.1-vadsas"));
        System.out.println(isClientUpdateable(serviceVersion, "1.09.1-cvasa"));

        String sayHelloUrl = "idazki://server.example:9080/WAS/HACI/WIZIdazkiProtocoloWEB/rest/api/v1/h/ae4b3e9b-7a85-4ded-8d87-dbffc95b787d/hello";
        System.out.println("isSayHelloRequest :::::::::: " + isSayHelloRequest(sayHelloUrl));
        System.out.println("url :::::::::: " + getServiceURLSayHello(sayHelloUrl));
        System.out.println("token :::::::::: " + getTokenSayHello(sayHelloUrl));
    }
}
