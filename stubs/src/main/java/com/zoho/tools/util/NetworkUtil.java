// Stand-in for the update-manager library: downloads with HttpURLConnection.
package com.zoho.tools.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkUtil {

    private static Logger logger = Logger.getLogger(NetworkUtil.class.getName());

    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * The proxy of the standard https.proxyHost and https.proxyPort system properties, or null.
     */
    public static ProxyProperties getProxy() {
        String host = System.getProperty("https.proxyHost");
        if (host == null || host.isEmpty()) {
            return null;
        }
        return new ProxyProperties(host, Integer.getInteger("https.proxyPort", 443));
    }

    /**
     * True when a GET of url, through proxy or directly when it is null, is answered 200 in time.
     */
    public static boolean urlReachable(String url, ProxyProperties proxy) {
        HttpURLConnection conn = null;
        try {
            conn = getConnection(url, proxy);
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            logger.log(Level.INFO, "The URL [" + url + "] is not reachable", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    public static void downloadFile(String path, HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
