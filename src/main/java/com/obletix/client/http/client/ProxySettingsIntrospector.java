package com.obletix.client.http.client;

import com.obletix.client.log.LogService;

import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;

/**
 * Picks the proxy settings of the HTTP client from the Maven settings.
 */
public final class ProxySettingsIntrospector {

    private ProxySettingsIntrospector() {
    }

    /**
     * With useMavenProxies, the active proxy of the user's settings.xml; without one, or without
     * useMavenProxies, the JVM's system proxy properties decide.
     */
    public static ProxySettings findProxySettings(LogService logService, boolean useMavenProxies, Settings settings) {
        // A null settings, or useMavenProxies being false, is treated like settings with no active
        // proxy.
        Proxy proxy = useMavenProxies && settings != null ? settings.getActiveProxy() : null;
        if (proxy == null) {
            if (useMavenProxies) {
                logService.info("No active proxy in the Maven settings, using the system proxy settings");
            }
            return ProxySettings.systemProxySettings();
        }
        // Logs the protocol, host and port only, never the user name or password.
        logService.info("Using the Maven proxy " + proxy.getProtocol() + "://" + proxy.getHost() + ":" + proxy.getPort());
        return ProxySettings.proxySettings(HttpProtocol.fromString(proxy.getProtocol()), proxy.getHost(), proxy.getPort(),
                proxy.getUsername(), proxy.getPassword());
    }
}
