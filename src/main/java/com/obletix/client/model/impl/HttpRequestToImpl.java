/*
 * Request entity of type Request. It holds the method, URI, headers, body, examples, meta
 * information, assertions and retry settings in package-private fields. Accessors store and return
 * references as they are, with no copying or checks. Requests compare by id through
 * equals(HttpRequestTo). containsNoErrors treats a request as sendable once it has both a method
 * and a URI.
 */
package com.obletix.client.model.impl;

import com.obletix.client.net.http.HttpExampleTo;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.request.RequestHeadersType;
import com.obletix.client.net.request.RetryConfiguration;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.tests.asserts.AssertionTo;
import com.obletix.client.utils.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable request entity. Lists start empty; the body, URI and retry settings stay null until
 * set.
 */
public class HttpRequestToImpl extends EntityToImpl implements HttpRequestTo {

    private static final long serialVersionUID = 1L;

    HttpMethodDefinition method;
    UriTo uri;
    /**
     * Lists and the map start empty, yet the setters accept any value, so a caller that sets null
     * makes the matching getter return null.
     */
    List<RequestHeaderTo> headers = new ArrayList<>();
    RequestHeadersType headersType;
    boolean uriEditor;
    RequestBodyTo body;
    List<HttpExampleTo> examples = new ArrayList<>();
    /**
     * This is a HashMap, so the order of the meta entries is not kept.
     */
    Map<String, String> metaInfo = new HashMap<>();
    boolean bodyEvaluationDisabled;
    String shareLink;
    List<AssertionTo> assertions = new ArrayList<>();
    RetryConfiguration retryConfiguration;

    public HttpRequestToImpl() {
        // Every request entity gets the type Request, which toString prints first.
        super(Type.Request);
    }

    @Override
    public HttpMethodDefinition getMethod() {
        return method;
    }

    @Override
    public void setMethod(HttpMethodDefinition method) {
        this.method = method;
    }

    @Override
    public UriTo getUri() {
        return uri;
    }

    @Override
    public void setUri(UriTo uri) {
        this.uri = uri;
    }

    /**
     * Two requests are the same entity when they have the same id.
     */
    @Override
    public boolean equals(HttpRequestTo o) {
        // Declares equals(HttpRequestTo), an overload of equals(Object) rather than an override of
        // it. It is picked only where the static type is HttpRequestTo; collections and other
        // callers of equals(Object) still get the inherited identity comparison. A null argument
        // gives false.
        return o != null && Objects.equals(getId(), o.getId());
    }

    @Override
    public List<RequestHeaderTo> getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(List<RequestHeaderTo> headers) {
        this.headers = headers;
    }

    @Override
    public RequestHeadersType getHeadersType() {
        return headersType;
    }

    @Override
    public void setHeadersType(RequestHeadersType headersType) {
        this.headersType = headersType;
    }

    @Override
    public boolean getUriEditor() {
        return uriEditor;
    }

    @Override
    public void setUriEditor(boolean uriEditor) {
        this.uriEditor = uriEditor;
    }

    @Override
    public RequestBodyTo getBody() {
        return body;
    }

    @Override
    public void setBody(RequestBodyTo body) {
        this.body = body;
    }

    /**
     * A request with no method or no URI cannot be sent.
     */
    @Override
    public boolean containsNoErrors() {
        // Checks only these two fields; e.g. a request with a method and a URI but no body or
        // headers passes, while one missing its URI fails.
        return method != null && uri != null;
    }

    @Override
    public List<HttpExampleTo> getExamples() {
        return examples;
    }

    @Override
    public void setExamples(List<HttpExampleTo> examples) {
        this.examples = examples;
    }

    @Override
    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    @Override
    public void setMetaInfo(Map<String, String> metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public boolean isBodyEvaluationDisabled() {
        return bodyEvaluationDisabled;
    }

    @Override
    public void setBodyEvaluationDisabled(boolean disabled) {
        this.bodyEvaluationDisabled = disabled;
    }

    @Override
    public String getShareLink() {
        return shareLink;
    }

    @Override
    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    @Override
    public List<AssertionTo> getAssertions() {
        return assertions;
    }

    @Override
    public void setAssertions(List<AssertionTo> assertions) {
        // Stores the given list itself, so later changes the caller makes to that list show up in
        // this request.
        this.assertions = assertions;
    }

    @Override
    public RetryConfiguration getRetryConfiguration() {
        return retryConfiguration;
    }

    @Override
    public void setRetryConfiguration(RetryConfiguration configuration) {
        this.retryConfiguration = configuration;
    }
}
