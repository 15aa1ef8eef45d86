/*
 * Holds one query parameter. enabled starts true and encoded starts false, the same defaults the
 * importer applies when the file omits those members.
 */
package com.obletix.client.net.uri.impl;

import com.obletix.client.net.uri.UriQueryParamTo;

import java.io.Serializable;

/**
 * A query parameter, enabled and not encoded by default.
 */
public class UriQueryParamToImpl implements UriQueryParamTo, Serializable {

    private static final long serialVersionUID = 1L;

    boolean enabled = true;
    String name;
    String value;
    /**
     * False by default; the holder only records the flag and changes neither name nor value.
     */
    boolean encoded;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isEncoded() {
        return encoded;
    }

    @Override
    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }
}
