/*
 * Stores a method definition as plain fields read and written by the accessors, with no checks.
 * The importer fills name, custom and requestBody.
 */
package com.obletix.client.net.http.request.impl;

import com.obletix.client.net.http.request.HttpMethodDefinition;

/**
 * Plain holder of an HTTP method definition.
 */
public class HttpMethodDefinitionImpl implements HttpMethodDefinition {

    private static final long serialVersionUID = 1L;

    String name;
    /**
     * False by default, as is requestBody.
     */
    boolean custom;
    boolean requestBody;
    /**
     * The importer does not fill link, so it stays null for imported requests.
     */
    String link;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isCustom() {
        return custom;
    }

    @Override
    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public boolean isRequestBody() {
        return requestBody;
    }

    @Override
    public void setRequestBody(boolean requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public void setLink(String link) {
        this.link = link;
    }
}
