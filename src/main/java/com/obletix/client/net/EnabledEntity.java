package com.obletix.client.net;

/**
 * An entity that can be switched off; a disabled one is left out when the request is sent.
 */
public interface EnabledEntity {

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
