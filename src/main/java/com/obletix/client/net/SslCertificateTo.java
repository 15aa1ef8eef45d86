package com.obletix.client.net;

/**
 * A certificate of the secured connection that carried an exchange.
 */
public interface SslCertificateTo {
}
