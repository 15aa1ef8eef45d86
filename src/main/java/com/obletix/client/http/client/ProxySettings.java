package com.obletix.client.http.client;

/**
 * How the HTTP client reaches the network: straight, through the proxy of the JVM's system
 * properties, or through an explicit proxy with its optional credentials.
 */
public class ProxySettings {

    /**
     * The factories never set this and hasProxy both true. Host, port, protocol and credentials
     * mean something only when hasProxy is true.
     */
    final boolean isSystemProxySettings;
    final boolean hasProxy;
    final String host;
    final int port;
    final HttpProtocol httpProtocol;
    final String userName;
    final String password;

    private ProxySettings(boolean isSystemProxySettings, boolean hasProxy, String host, int port,
                          HttpProtocol httpProtocol, String userName, String password) {
        this.isSystemProxySettings = isSystemProxySettings;
        this.hasProxy = hasProxy;
        this.host = host;
        this.port = port;
        this.httpProtocol = httpProtocol;
        this.userName = userName;
        this.password = password;
    }

    /**
     * No proxy: requests go straight to their target.
     */
    public static ProxySettings noProxySettings() {
        // A port of -1 and null fields mark the values as unset.
        return new ProxySettings(false, false, null, -1, null, null, null);
    }

    /**
     * The JVM's system properties (http.proxyHost and the like) decide.
     */
    public static ProxySettings systemProxySettings() {
        return new ProxySettings(true, false, null, -1, null, null, null);
    }

    /**
     * An explicit proxy; the user name may be empty when the proxy asks for no credentials.
     */
    public static ProxySettings proxySettings(HttpProtocol httpProtocol, String host, int port,
                                              String userName, String password) {
        // Nothing is checked here. The host, port and protocol are kept exactly as given.
        return new ProxySettings(false, true, host, port, httpProtocol, userName, password);
    }
}
