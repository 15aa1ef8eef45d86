/*
 * Holds a URI query as a delimiter character and a list of parameter objects, exposed through
 * plain getters and setters of the UriQueryTo interface and kept Serializable.
 */
package com.obletix.client.net.uri.impl;

import com.obletix.client.net.uri.UriQueryParamTo;
import com.obletix.client.net.uri.UriQueryTo;

import java.io.Serializable;
import java.util.List;

public class UriQueryToImpl implements UriQueryTo, Serializable {

    private static final long serialVersionUID = -8695668654798997602L;

    /** Parameters delimiter character */
    Character delimiter;

    /** Array of Params */
    List<UriQueryParamTo> items;

    // ---------------------------------------------------------------------
    // Method(s)
    // ---------------------------------------------------------------------


    @Override
    public Character getDelimiter() {
        return delimiter;
    }


    @Override
    public void setDelimiter(Character delimiter) {
        this.delimiter = delimiter;
    }


    @Override
    public List<UriQueryParamTo> getItems() {
        // Returns the stored list itself, so a caller's changes to it show in this object; it
        // stays null until setItems is called.
        return items;
    }


    @Override
    public void setItems(List<UriQueryParamTo> items) {
        this.items = items;
    }
}
