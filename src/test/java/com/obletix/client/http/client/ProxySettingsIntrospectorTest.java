/*
 * Checks how proxy settings taken from Maven-style settings steer the Apache client. An active
 * proxy is used only when Maven proxies are requested, and then the proxy server gets the request
 * with an absolute URI while the target gets nothing. With the flag off, or with the proxy marked
 * inactive, the request goes straight to the target and the proxy's request count does not grow.
 */
package com.obletix.client.http.client;

import com.obletix.client.TestHttpServer;
import com.obletix.client.async.Promises;
import com.obletix.client.log.impl.MockLogService;

import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;
import org.junit.Test;

import static com.obletix.client.http.client.ApacheHttpClientTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProxySettingsIntrospectorTest {

    /**
     * Each call builds a new client from proxy settings found for the given flag and settings
     * object, with redirects turned off.
     */
    private static ApacheHttpClient client(boolean useMavenProxies, Settings settings) {
        ProxySettings proxySettings = ProxySettingsIntrospector.findProxySettings(
                new MockLogService(ProxySettingsIntrospectorTest.class), useMavenProxies, settings);
        return new ApacheHttpClient(null, 5000, true, ApacheHttpClient.FollowRedirects.NONE, proxySettings);
    }

    @Test
    public void theActiveMavenProxyCarriesTheRequestsWhenAskedFor() throws Exception {
        try (TestHttpServer proxyServer = new TestHttpServer(); TestHttpServer target = new TestHttpServer()) {
            Proxy proxy = new Proxy();
            proxy.setProtocol("http");
            proxy.setHost("127.0.0.1");
            proxy.setPort(proxyServer.port());
            Settings settings = new Settings();
            settings.addProxy(proxy);

            Promises.get(client(true, settings).send(request("GET", target.hostAndPort(), "/pets")));
            // A proxied request carries the full absolute URI, scheme and host included, instead
            // of only the path.
            assertEquals("http://" + target.hostAndPort() + "/pets", proxyServer.last().uri);
            assertTrue(target.received.isEmpty());

            Promises.get(client(false, settings).send(request("GET", target.hostAndPort(), "/pets")));
            assertEquals("/pets", target.last().uri);
            // The proxy count stays at 1, from the first request, which shows the second request
            // bypassed it.
            assertEquals(1, proxyServer.received.size());

            // The same proxy object is reused but marked inactive, which the introspector must
            // skip even though Maven proxies are requested.
            proxy.setActive(false);
            Settings inactive = new Settings();
            inactive.addProxy(proxy);
            Promises.get(client(true, inactive).send(request("GET", target.hostAndPort(), "/cats")));
            assertEquals(1, proxyServer.received.size());
            assertEquals("/cats", target.last().uri);
        }
    }
}
