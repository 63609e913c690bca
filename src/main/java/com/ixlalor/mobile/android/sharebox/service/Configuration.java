package com.ixlalor.mobile.android.sharebox.service;

import android.os.Build;

import java.net.URI;

/**
 * Where the app's server is and how the app names itself to it. The server address is a setting:
 * the system property {@link #SERVER_PROPERTY}, else {@link #DEFAULT_SERVER_URL} on this machine.
 */
public class Configuration {

    public static final String SERVER_PROPERTY = "sharebox.server";

    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    /** Prefix of every REST uri, ending with "/". */
    public String baseUrl;

    public String userAgent = "ShareBoxAndroid/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    public boolean ssl;

    /** Host name of the server. */
    public String url;

    public int port;

    /** Path of the server's context, starting and ending with "/". */
    public String baseContextURI;

    public boolean isMediaOnly;

    public String upgradeURL;

    public Configuration() {
        setServerUrl(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER_URL));
    }

    /**
     * Points the app at a server, e.g. "http://127.0.0.1:8080/": fills every field derived from it.
     */
    public void setServerUrl(final String serverUrl) {
        final URI uri = URI.create(serverUrl);
        ssl = "https".equals(uri.getScheme());
        url = uri.getHost();
        port = uri.getPort() != -1 ? uri.getPort() : (ssl ? 443 : 80);
        final String path = uri.getPath() == null ? "" : uri.getPath();
        baseContextURI = (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "" : "/");
        baseUrl = uri.getScheme() + "://" + url + ":" + port + baseContextURI;
        upgradeURL = baseUrl + "upgrade";
    }
}
