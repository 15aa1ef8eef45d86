/*
 * Declares the received HTTP response: status, version, headers and body, plus a request header
 * list and string ids tying it to a repository and a request.
 */
package com.obletix.client.net.http.response;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.request.HttpVersion;
import com.obletix.client.net.response.ResponseBodyTo;

import java.util.List;

public interface HttpResponseTo {
    String getId();
    void setId(String id);
    HttpStatusTo getStatus();
    void setStatus(HttpStatusTo status);
    HttpVersion getVersion();
    void setVersion(HttpVersion version);
    List<MessageHeaderTo> getHeaders();
    void setHeaders(List<MessageHeaderTo> headers);
    ResponseBodyTo getBody();
    void setBody(ResponseBodyTo body);
    List<MessageHeaderTo> getRequestHeaders();

    void setRequestHeaders(List<MessageHeaderTo> requestHeaders);

    String getRepositoryId();

    void setRepositoryId(String repositoryId);

    /**
     * The received date is a String here, not the Date used by HttpClientResultToImpl.
     */
    String getReceivedDate();

    void setReceivedDate(String receivedDate);

    String getRequestId();

    void setRequestId(String requestId);
}
