/*
 * Holds one request header with its flags. enabled starts true and the other two flags start
 * false, and clone produces an independent copy.
 */
package com.obletix.client.net.request.impl;

import com.obletix.client.net.request.RequestHeaderTo;

import java.io.Serializable;

/**
 * A request header, enabled by default.
 */
public class RequestHeaderToImpl implements RequestHeaderTo, Serializable {

    private static final long serialVersionUID = 1L;

    String name;
    String value;
    /**
     * True unless set otherwise; both constructors keep it, since neither touches it.
     */
    boolean enabled = true;
    boolean isDefault;
    boolean virtual;

    public RequestHeaderToImpl() {
    }

    /**
     * Only name and value are set; enabled stays true and the default and virtual flags stay
     * false.
     */
    public RequestHeaderToImpl(String name, String value) {
        this.name = name;
        this.value = value;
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
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setDefault(boolean aDefault) {
        this.isDefault = aDefault;
    }

    @Override
    public boolean isVirtual() {
        return virtual;
    }

    @Override
    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    @Override
    public RequestHeaderTo clone() {
        // A new object with all five fields copied; the strings are immutable, so later changes to
        // either header do not show in the other.
        RequestHeaderToImpl copy = new RequestHeaderToImpl(name, value);
        copy.enabled = enabled;
        copy.isDefault = isDefault;
        copy.virtual = virtual;
        return copy;
    }
}
