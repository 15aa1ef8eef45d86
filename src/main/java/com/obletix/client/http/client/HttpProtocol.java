/*
 * Lists the two supported schemes with their default ports; fromString matches names regardless of
 * case by upper-casing them.
 */
package com.obletix.client.http.client;

public enum HttpProtocol {

    HTTP(80),
    HTTPS(443);

    final int defaultPort;

    HttpProtocol(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public static HttpProtocol fromString(String protocolAsString) {
        return HttpProtocol.valueOf(protocolAsString.toUpperCase());
    }

}
