/*
 * Describes one exchange as getter and setter pairs: the URI, the certificates of the connection,
 * the cache type of the response, the request headers, the request and response objects, and the
 * send and receive times.
 */
package com.obletix.client.net.http;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.SslCertificateTo;
import com.obletix.client.net.http.cache.CacheType;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;

import java.util.Date;
import java.util.List;

/**
 * One exchange of the client: the request sent, the headers it went out with, and the response.
 */
public interface HttpClientResultTo {

    String getUri();

    void setUri(String uri);

    List<SslCertificateTo> getCertificates();

    void setCertificates(List<SslCertificateTo> certificates);

    CacheType getResponseCacheType();

    void setResponseCacheType(CacheType responseCacheType);

    List<MessageHeaderTo> getRequestHeaders();

    void setRequestHeaders(List<MessageHeaderTo> requestHeaders);

    HttpResponseTo getResponse();

    void setResponse(HttpResponseTo response);

    HttpRequestTo getRequest();

    void setRequest(HttpRequestTo request);

    Date getResponseReceived();

    void setResponseReceived(Date responseReceived);

    Date getRequestSent();

    /**
     * This is the setter paired with getRequestSent, despite the different name.
     */
    void setRequestSend(Date requestSend);
}
