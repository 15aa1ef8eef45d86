package com.obletix.client.net.http;

import com.obletix.client.async.Promise;
import com.obletix.client.net.http.request.HttpRequestTo;

/**
 * Sends HTTP requests.
 */
public interface HttpClient {

    /**
     * Sends the request; the promise resolves with the exchange, or rejects when no answer came.
     */
    Promise<HttpClientResultTo> send(HttpRequestTo request);

    /**
     * True while a sent request still awaits its answer, which is when abort has a call to stop.
     */
    boolean isPending();

    /**
     * Aborts the pending call; true when one was aborted.
     */
    boolean abort();
}
