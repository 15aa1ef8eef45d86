package com.obletix.client.net.http;

/**
 * Thrown when a request cannot be built, such as for an invalid port.
 */
public class HttpClientException extends Exception {

    /**
     * The message names the rejected text, e.g. "Invalid port x".
     */
    public HttpClientException(String message) {
        super(message);
    }
}
