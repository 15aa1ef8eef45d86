/*
 * A query parameter's name and value plus two flags; printUri skips parameters that are not
 * enabled.
 */
package com.obletix.client.net.uri;

import com.obletix.client.net.NamedValuedEntity;

public interface UriQueryParamTo extends NamedValuedEntity {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isEncoded();

    void setEncoded(boolean encoded);
}
