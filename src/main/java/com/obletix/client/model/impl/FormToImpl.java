/*
 * Serializable list of form items that starts empty.
 */
package com.obletix.client.model.impl;

import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormTo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of a form body.
 */
public class FormToImpl implements FormTo, Serializable {

    private static final long serialVersionUID = 1L;

    List<FormItemTo> items = new ArrayList<>();

    @Override
    public List<FormItemTo> getItems() {
        // Returns the live list, so items that callers add change this form; setItems stores the
        // given list without copying it.
        return items;
    }

    public void setItems(List<FormItemTo> items) {
        this.items = items;
    }
}
