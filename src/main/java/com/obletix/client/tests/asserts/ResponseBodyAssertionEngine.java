/*
 * Contract for checking one assertion result against an HTTP response, asynchronously through a
 * Promise.
 */
package com.obletix.client.tests.asserts;

import com.obletix.client.async.Promise;
import com.obletix.client.net.http.response.HttpResponseTo;

public interface ResponseBodyAssertionEngine {

    Promise<Void> checkBody(AssertionResultTo assertionResultTo, HttpResponseTo httpResponseTo);
}
