/*
 * Serializable form item holding a name, a text value, a type and an optional blob. clone copies
 * each field into a new instance.
 */
package com.obletix.client.model.impl;

import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.platform.blob.Blob;

import java.io.Serializable;

/**
 * An item of a form body, enabled by default.
 */
public class FormItemToImpl implements FormItemTo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * New items start enabled and of type Text, while their value and blob start null.
     */
    boolean enabled = true;
    String name;
    String value;
    FormItemType type = FormItemType.Text;
    Blob blobValue;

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
    public FormItemType getType() {
        return type;
    }

    @Override
    public void setType(FormItemType type) {
        this.type = type;
    }

    @Override
    public Blob getBlobValue() {
        return blobValue;
    }

    @Override
    public void setBlobValue(Blob blob) {
        this.blobValue = blob;
    }

    /**
     * Builds a new instance instead of calling Object.clone, so no CloneNotSupportedException can
     * arise. The copy is shallow and shares the same Blob object. Any field added to this class
     * must also be copied here, or clones will lose it.
     */
    @Override
    public FormItemTo clone() {
        FormItemToImpl copy = new FormItemToImpl();
        copy.enabled = enabled;
        copy.name = name;
        copy.value = value;
        copy.type = type;
        copy.blobValue = blobValue;
        return copy;
    }
}
