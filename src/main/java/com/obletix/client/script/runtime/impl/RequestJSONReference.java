/*
 * Builds a JSON object that describes an HTTP request for scripts, under the keys method, headers,
 * uri and body. create is the only way to get an instance. It sets method, headers and uri at
 * once, then sets the body. A text body has to pass through the ScriptEvaluator before it is
 * stored. The returned promise therefore resolves to the reference only after the body step
 * finishes.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.platform.json.JsonArray;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.ScriptEvaluator;
import com.obletix.client.utils.StringUtils;

import java.util.List;

/**
 * JSON representation of a request suitable for scripts.
 */
public class RequestJSONReference {

  private final JsonObject root;
  private final JsonEngine jsonEngine;
  private final ScriptEvaluator scriptEvaluator;
  private final EnvironmentsDao environmentsDao;
  private final RepositoryDao repositoryDao;

  /**
   * Each instance starts with a fresh empty root from the JsonEngine.
   */
  private RequestJSONReference(
      JsonEngine jsonEngine,
      ScriptEvaluator scriptEvaluator,
      EnvironmentsDao environmentsDao,
      RepositoryDao repositoryDao) {
    this.root = jsonEngine.newJsonObject();
    this.jsonEngine = jsonEngine;
    this.scriptEvaluator = scriptEvaluator;
    this.environmentsDao = environmentsDao;
    this.repositoryDao = repositoryDao;
  }

  /**
   * A null method still writes the "method" key, passing null as its value.
   */
  public void setMethod(HttpMethodDefinition method) {
    if (method != null) {
      root.put("method", jsonEngine.newJsonString(method.getName()));
    } else {
      root.put("method", null);
    }
  }

  /**
   * Header names are lower-cased, so repeated names merge whatever their case. The first value is
   * stored as a string, and a second value turns the entry into a two-element array. For example,
   * X-A:1, x-a:2 and X-A:3 become {"x-a":["1","2","3"]}.
   */
  public void setHeaders(List<RequestHeaderTo> headers) {
    if (headers != null) {
      JsonObject refHeaders = jsonEngine.newJsonObject();
      for (RequestHeaderTo reqHeader : headers) {
        // Null entries, disabled headers, blank names and null values are skipped without any
        // error.
        if (reqHeader == null
            || !reqHeader.isEnabled()
            || StringUtils.isBlank(reqHeader.getName())
            || reqHeader.getValue() == null) {
          continue;
        }

        JsonValue refHeader = refHeaders.get(reqHeader.getName().toLowerCase());
        if (refHeader == null) {
          refHeaders.put(
              reqHeader.getName().toLowerCase(), jsonEngine.newJsonString(reqHeader.getValue()));
        } else if (refHeader.isArray() != null) {
          // Setting index size() appends one element at the end of the existing array.
          refHeader.isArray().set(
              refHeader.isArray().size(), jsonEngine.newJsonString(reqHeader.getValue()));
        } else if (refHeader.isString() != null) {
          JsonArray refHeadersArray = jsonEngine.newJsonArray();
          refHeadersArray.set(0, refHeader);
          refHeadersArray.set(1, jsonEngine.newJsonString(reqHeader.getValue()));
          refHeaders.put(reqHeader.getName().toLowerCase(), refHeadersArray);
        }
      }
      // A non-null list in which every header was skipped still stores an empty object, not null.
      root.put("headers", refHeaders);
    } else {
      root.put("headers", null);
    }
  }

  public JsonValue asJSON() {
    return root;
  }

  public void setUri(UriTo uri) {
    if (uri == null) {
      root.put("uri", null);
      return;
    }
    // The URI is printed with its scheme included.
    root.put(
        "uri",
        jsonEngine.newJsonString(UriUtils.printUri(uri, UriUtils.SchemePrintOption.PRINT_SCHEME)));
  }

  /**
   * Only a Text body with non-blank text produces a "body" entry. A null body, a null or other
   * body type, or blank text returns an already-resolved promise and leaves "body" unwritten. The
   * evaluated text is stored as parsed JSON when possible. For example, text that evaluates to
   * {"a":1} is stored as an object, while hello is stored as the string "hello".
   */
  public Promise<Void> setBody(RequestBodyTo body) {
    if (body != null && body.getBodyType() != null) {
      switch (body.getBodyType()) {
        case Text:
          if (!StringUtils.isBlank(body.getTextBody())) {

            // Returning this chain makes create wait until the body is stored before it resolves.
            return scriptEvaluator
                .evaluate(body.getTextBody(), environmentsDao, repositoryDao)
                .doOnResolve(
                    new Consumer<String>() {
                      @Override
                      public void consume(String parsedValue) {
                        JsonValue json = null;
                        try {
                          json = jsonEngine.fromJson(parsedValue);
                        } catch (JsonException e) {
                          // not JSON: fall back to the raw text below
                        }
                        // If fromJson returns null rather than throwing, the evaluated text is
                        // stored as well.
                        if (json != null) {
                          root.put("body", json);
                        } else {
                          root.put("body", jsonEngine.newJsonString(parsedValue));
                        }
                      }
                    })
                .castToVoidPromise();
          }
          break;
        default:
          break;
      }
    }
    return Promises.of();
  }

  public static Promise<RequestJSONReference> create(
      JsonEngine jsonEngine,
      ScriptEvaluator scriptEvaluator,
      EnvironmentsDao environmentsDao,
      RepositoryDao repositoryDao,
      HttpMethodDefinition method,
      List<RequestHeaderTo> headers,
      UriTo uri,
      RequestBodyTo body) {
    // The three synchronous setters run before setBody, so the root already holds method, headers
    // and uri when the body is evaluated.
    final RequestJSONReference requestJSONReference =
        new RequestJSONReference(jsonEngine, scriptEvaluator, environmentsDao, repositoryDao);
    requestJSONReference.setMethod(method);
    requestJSONReference.setHeaders(headers);
    requestJSONReference.setUri(uri);
    // The body step's Void result is thrown away, and the same reference is passed on.
    return requestJSONReference
        .setBody(body)
        .map(
            new Function<Void, RequestJSONReference>() {
              @Override
              public RequestJSONReference apply(Void whatever) {
                return requestJSONReference;
              }
            });
  }
}
