/*
 * Every response-store operation returns a Promise, so results arrive asynchronously: put yields a
 * string, read and findLast yield a response, delete and clear carry no value, and readBody
 * resolves to a body for a given body object.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.commons.Component;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.utils.NotNull;

public interface ResponsesDao extends Component {


    Promise<String> put(@NotNull HttpResponseTo response);

    Promise<HttpResponseTo> read(@NotNull String responseId);

    Promise<Void> delete(@NotNull String responseId);

    Promise<HttpResponseTo> findLast(@NotNull String responseId);

    Promise<Void> clear();

    Promise<ResponseBodyTo> readBody(ResponseBodyTo responseBodyTo);
}
