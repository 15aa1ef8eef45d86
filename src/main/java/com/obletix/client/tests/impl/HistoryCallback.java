package com.obletix.client.tests.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.HttpRequestTo;

/**
 * Hook called by the runner after each HTTP response and before any assertion is checked; the
 * request only completes once the returned promise resolves.
 */
public interface HistoryCallback {

    /**
     * Scenario level handling on an http request completion.
     *
     * @param httpResult     The completed request's result.
     * @return A promise object resolved once this callback has completed its execution.
     */
    Promise<Void> onRequestComplete(String scenarioHistoryId, HttpRequestTo httpRequest, HttpClientResultTo httpResult);

}
