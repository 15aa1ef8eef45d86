/*
 * Serializable holder for one assertion of a request. It keeps the enabled flag, subject, path,
 * comparison and value, and stores and returns each exactly as set.
 */
package com.obletix.client.model.impl;

import com.obletix.client.tests.asserts.AssertionTo;

import java.io.Serializable;

/**
 * An assertion of a request.
 */
public class AssertionToImpl implements AssertionTo, Serializable {

    /**
     * Keeping this at 1 lets instances that were already serialized still be read; changing it
     * makes Java reject them on deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is a Boolean, so it can be null as well as true or false.
     */
    Boolean enabled;
    Subject subject;
    String path;
    Comparison comparison;
    String value;

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Subject getSubject() {
        return subject;
    }

    @Override
    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Comparison getComparison() {
        return comparison;
    }

    @Override
    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
