/*
 * Wraps one request object taken from a supplier and sets its method and URI through chained
 * calls. get hands back that same object, not a copy, so later setter calls still change what a
 * caller already holds.
 */
package com.obletix.client.model.impl;

import com.obletix.client.function.Supplier;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.uri.UriTo;

public class HttpRequestBuilder {

    private final HttpRequestTo request;

    private HttpRequestBuilder(HttpRequestTo request) {
        this.request = request;
    }

    /**
     * The supplier is asked once, here, and each builder works on exactly one request for its
     * whole life.
     */
    public static HttpRequestBuilder newRequestBuilder(Supplier<HttpRequestTo> requestCreator) {
        return new HttpRequestBuilder(requestCreator.get());
    }

    public HttpRequestBuilder setMethod(HttpMethodDefinition method) {
        request.setMethod(method);
        return this;
    }

    public HttpRequestBuilder setUri(UriTo uri) {
        request.setUri(uri);
        return this;
    }

    public HttpRequestTo get() {
        return request;
    }

}
