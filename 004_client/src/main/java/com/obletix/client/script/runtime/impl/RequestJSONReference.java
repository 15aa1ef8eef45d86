/*
 * Builds the JSON object a script sees as the current request, with keys for method, headers, uri,
 * query and body. create fills them in a fixed order: method, headers, uri (which also writes the
 * query) and last the body. The body may need asynchronous script evaluation, so create returns a
 * promise that resolves to the reference once the body is stored. root is the only state the
 * methods share, and asJSON hands out that same object, so setter calls made later show up in it.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.net.NamedValuedEntity;
import com.obletix.client.net.http.HeaderUtils;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.uri.UriQueryParamTo;
import com.obletix.client.net.uri.UriQueryTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.ScriptEvaluator;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class RequestJSONReference {

  private final JsonObject root;
  private final JsonEngine jsonEngine;
  private final ScriptEvaluator scriptEvaluator;
  private final EnvironmentsDao environmentsDao;
  private final RepositoryDao repositoryDao;

  /**
   * Private, so instances are made only through create.
   */
  private RequestJSONReference(JsonEngine jsonEngine, ScriptEvaluator scriptEvaluator, EnvironmentsDao environmentsDao,
                               RepositoryDao repositoryDao) {
    this.root = jsonEngine.newJsonObject();
    this.jsonEngine = jsonEngine;
    this.scriptEvaluator = scriptEvaluator;
    this.environmentsDao = environmentsDao;
    this.repositoryDao = repositoryDao;
  }

  public void setMethod(HttpMethodDefinition method) {
    if (method != null) {
      root.put("method", jsonEngine.newJsonString(method.getName()));
    } else {
      root.put("method", null);
    }
  }

  /**
   * Always stores an object under "query", an empty one when there are no items. The map step only
   * widens each parameter to NamedValuedEntity so the list fits the helper's parameter type.
   */
  public void setQuery(UriQueryTo uriQuery) {
    if (uriQuery == null || Objects.isNullOrEmpty(uriQuery.getItems())) {
      root.put("query", jsonEngine.newJsonObject());
    } else {
      JsonObject queryObject = JsonReferenceUtils.buildJsonObjectForNamedValuedEntity(jsonEngine,
                                                                   Sequence.of(uriQuery.getItems())
                                                                           .<NamedValuedEntity>map(queryParameter -> queryParameter)
                                                                           .toList());
      root.put("query", queryObject);
    }
  }

  public JsonValue asJSON() {
    return root;
  }

  /**
   * The uri string includes a scheme only when one is set, with no default. A null uri leaves the
   * "query" key untouched, so create then produces no "query" entry.
   */
  public void setUri(UriTo uri) {
    if (uri == null) {
      root.put("uri", null);
    } else {
      root.put("uri", jsonEngine.newJsonString(UriUtils.printUri(uri, UriUtils.SchemePrintOption.PRINT_SCHEME)));

      // the query is also exposed separately as an object
      setQuery(uri.getQuery());
    }
  }

  /**
   * Only text bodies with non-blank text are handled. The text is evaluated by the script
   * evaluator against the environments and repository data, then parsed as JSON. Any other body
   * leaves "body" unset and returns an already resolved promise.
   */
  public Promise<Void> setBody(RequestBodyTo body) {
    if ((body != null) && (body.getBodyType() == RequestBodyType.Text) && !StringUtils.isBlank(body.getTextBody())) {
      return scriptEvaluator.evaluate(body.getTextBody(),
                                      environmentsDao,
                                      repositoryDao)
                            .doOnResolve(new Consumer<String>() {
                              @Override public void consume(String parsedValue) {
                                JsonValue json = null;
                                // Any parse failure, or a parse that yields null, falls through to
                                // storing the evaluated text as a JSON string.
                                try {
                                  json = jsonEngine.fromJson(parsedValue);
                                } catch (Throwable ignored) {
                                  // the body is not valid JSON
                                }

                                if (json != null) {
                                  root.put("body", json);
                                } else {
                                  // The fallback stores the evaluated text as a string.
                                  root.put("body", jsonEngine.newJsonString(parsedValue));
                                }
                              }
                            })
                            .castToVoidPromise();
    } else {
      return Promises.of();
    }
  }

  public static Promise<RequestJSONReference> create(JsonEngine jsonEngine, ScriptEvaluator scriptEvaluator,
                                                     EnvironmentsDao environmentsDao, RepositoryDao repositoryDao,
                                                     HttpMethodDefinition method, List<RequestHeaderTo> headers,
                                                     UriTo uri, RequestBodyTo body) {

    // The fields are set synchronously in order. The body comes last because it is the only
    // asynchronous step, and the promise completes only after root holds it.
    RequestJSONReference requestJSONReference = new RequestJSONReference(jsonEngine,
                                                                         scriptEvaluator,
                                                                         environmentsDao,
                                                                         repositoryDao);

    requestJSONReference.setMethod(method);
    requestJSONReference.root.put("headers",
                                  JsonReferenceUtils.getHeaders(jsonEngine, HeaderUtils.toMessageHeaderTo(headers)));
    requestJSONReference.setUri(uri);
    return requestJSONReference.setBody(body)
                               .map(new Function<Void, RequestJSONReference>() {
                                 @Override public RequestJSONReference apply(Void whatever) {
                                   return requestJSONReference;
                                 }
                               });
  }

}
