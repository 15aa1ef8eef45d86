/*
 * Holds the outcome of one HTTP client call as a mutable bean: the request and response, the URI
 * string, SSL certificates, a separate request header list, the response cache type, and send and
 * receive timestamps. Every setter stores the given reference as is, so lists and dates are shared
 * with the caller.
 */
package com.obletix.client.net.http.impl;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.SslCertificateTo;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.cache.CacheType;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;

import java.util.Date;
import java.util.List;

public class HttpClientResultToImpl implements HttpClientResultTo {

    /**
     * Kept as a plain string, separate from the UriTo held by the request.
     */
    private String uri;
    private List<SslCertificateTo> certificates;
    private CacheType responseCacheType;
    /**
     * These are plain MessageHeaderTo entries, unlike the RequestHeaderTo list of the request, so
     * no enabled or default flags travel with them.
     */
    private List<MessageHeaderTo> requestHeaders;
    private HttpResponseTo response;
    private HttpRequestTo request;
    private Date responseReceived;
    private Date requestSend;

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public List<SslCertificateTo> getCertificates() {
        return certificates;
    }

    @Override
    public void setCertificates(List<SslCertificateTo> certificates) {
        this.certificates = certificates;
    }

    @Override
    public CacheType getResponseCacheType() {
        return responseCacheType;
    }

    @Override
    public void setResponseCacheType(CacheType responseCacheType) {
        this.responseCacheType = responseCacheType;
    }

    @Override
    public List<MessageHeaderTo> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public void setRequestHeaders(List<MessageHeaderTo> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Override
    public HttpResponseTo getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpResponseTo response) {
        this.response = response;
    }

    @Override
    public HttpRequestTo getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpRequestTo request) {
        this.request = request;
    }

    @Override
    public Date getResponseReceived() {
        return responseReceived;
    }

    @Override
    public void setResponseReceived(Date responseReceived) {
        this.responseReceived = responseReceived;
    }

    /**
     * The getter is named getRequestSent while the setter is setRequestSend; both use the
     * requestSend field.
     */
    @Override
    public Date getRequestSent() {
        return requestSend;
    }

    @Override
    public void setRequestSend(Date requestSend) {
        this.requestSend = requestSend;
    }

}
