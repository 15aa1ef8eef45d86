/*
 * Keeps a URI as separate scheme, host, path, query and fragment parts, each null until set; it
 * neither joins them into text nor checks them.
 */
package com.obletix.client.net.uri.impl;

import com.obletix.client.net.uri.UriQueryTo;
import com.obletix.client.net.uri.UriSchemeTo;
import com.obletix.client.net.uri.UriTo;

import java.io.Serializable;

/**
 * Plain holder of the parts of a URI.
 */
public class UriToImpl implements UriTo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A UriSchemeTo object rather than a string, so a scheme can carry more than its name, as the
     * importer's custom schemes do with HTTP/1.1.
     */
    UriSchemeTo scheme;
    String host;
    String path;
    /**
     * Null when the URI has no query; the importer sets it only when the file holds one.
     */
    UriQueryTo query;
    String fragment;

    @Override
    public UriSchemeTo getScheme() {
        return scheme;
    }

    @Override
    public void setScheme(UriSchemeTo scheme) {
        this.scheme = scheme;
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
    public UriQueryTo getQuery() {
        return query;
    }

    @Override
    public void setQuery(UriQueryTo query) {
        this.query = query;
    }

    @Override
    public String getFragment() {
        return fragment;
    }

    @Override
    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }
}
