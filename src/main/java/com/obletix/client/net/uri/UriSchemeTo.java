/*
 * Read-only scheme: name, version and secure flag, with no setters.
 */
package com.obletix.client.net.uri;

public interface UriSchemeTo {

    boolean isSecure();

    String getVersion();

    String getName();

}
