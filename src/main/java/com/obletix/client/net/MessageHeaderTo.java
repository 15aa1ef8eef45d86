package com.obletix.client.net;

/**
 * A header of an HTTP message, request or response.
 */
public interface MessageHeaderTo extends NamedValuedEntity {
}
