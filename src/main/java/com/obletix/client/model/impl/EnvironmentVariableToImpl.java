/*
 * Serializable name and value pair of an environment, with its own enabled flag, each stored
 * exactly as set.
 */
package com.obletix.client.model.impl;

import com.obletix.client.model.environment.EnvironmentVariableTo;

import java.io.Serializable;

/**
 * A variable of an environment.
 */
public class EnvironmentVariableToImpl implements EnvironmentVariableTo, Serializable {

    private static final long serialVersionUID = 1L;

    String name;
    String value;
    /**
     * This Boolean has no default, so a new variable has enabled set to null, unlike
     * FormItemToImpl, whose items start enabled.
     */
    Boolean enabled;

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
    public Boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
