/*
 * Wraps a request together with dynamic and local flags that are fixed at construction and exposed
 * through getters only.
 */
package com.obletix.client.net.http.request.impl;

import com.obletix.client.net.http.request.HttpRequestTo;

public class EffectiveHttpRequestTo {
    /**
     * Final fields stop reassignment, yet the wrapped request can still change through its own
     * setters.
     */
    private final HttpRequestTo httpRequestTo;
    private final boolean dynamic;
    private final boolean local;

    public EffectiveHttpRequestTo(HttpRequestTo httpRequestTo, boolean dynamic, boolean local) {
        this.httpRequestTo = httpRequestTo;
        this.dynamic = dynamic;
        this.local = local;
    }

    public HttpRequestTo getHttpRequestTo() {
        return httpRequestTo;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isLocal() {
        return local;
    }
}
