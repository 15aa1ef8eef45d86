package com.obletix.client.net.http;

/**
 * An example exchange kept with a request.
 */
public interface HttpExampleTo {
}
