/*
 * Stores a received response as plain fields behind its accessors, with no checks or conversion.
 * The setters store lists as given, so a caller that later changes a list it passed in changes the
 * response too.
 */
package com.obletix.client.net.http.response.impl;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.request.HttpVersion;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.http.response.HttpStatusTo;
import com.obletix.client.net.response.ResponseBodyTo;

import java.util.List;

/**
 * Plain holder of a response; every field stays null until set.
 */
public class HttpResponseToImpl implements HttpResponseTo {

    /**
     * id, repositoryId and requestId are plain strings; nothing here checks that they refer to
     * anything.
     */
    String id;
    HttpStatusTo status;
    HttpVersion version;
    /**
     * The response's own headers, kept in a separate list from requestHeaders.
     */
    List<MessageHeaderTo> headers;
    ResponseBodyTo body;
    List<MessageHeaderTo> requestHeaders;
    String repositoryId;
    /**
     * A String, not a Date, so any formatting or parsing of the receive time is left to callers.
     */
    String receivedDate;
    String requestId;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public HttpStatusTo getStatus() {
        return status;
    }

    @Override
    public void setStatus(HttpStatusTo status) {
        this.status = status;
    }

    @Override
    public HttpVersion getVersion() {
        return version;
    }

    @Override
    public void setVersion(HttpVersion version) {
        this.version = version;
    }

    @Override
    public List<MessageHeaderTo> getHeaders() {
        // Returns the stored list itself, which is null until setHeaders is called.
        return headers;
    }

    @Override
    public void setHeaders(List<MessageHeaderTo> headers) {
        this.headers = headers;
    }

    @Override
    public ResponseBodyTo getBody() {
        return body;
    }

    @Override
    public void setBody(ResponseBodyTo body) {
        this.body = body;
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
    public String getRepositoryId() {
        return repositoryId;
    }

    @Override
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Override
    public String getReceivedDate() {
        return receivedDate;
    }

    @Override
    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
