package com.obletix.client.net.http;

import com.obletix.client.async.Promise;
import com.obletix.client.net.http.request.HttpRequestTo;

/**
 * Keeps the result of a sent request, so that later expressions can refer to its last response.
 */
public interface RequestExecutionPersister {

    /**
     * Returns a promise, so the result may not be kept yet when this call returns; wait on it
     * before reading the last response.
     */
    Promise<Void> persist(HttpRequestTo request, HttpClientResultTo result);
}
