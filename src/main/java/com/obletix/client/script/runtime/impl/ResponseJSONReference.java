/*
 * Fills a caller-supplied JSON object with a response's headers, status and body for scripts.
 * Headers are merged the same way as in RequestJSONReference, but there is no enabled flag to
 * check. Status and body are written only when there is something to put in them. Otherwise any
 * earlier value is left in place.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.platform.json.JsonArray;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class ResponseJSONReference {

  private final JsonObject root;
  private final JsonEngine jsonEngine;

  public ResponseJSONReference(JsonObject root, JsonEngine jsonEngine) {
    this.root = root;
    this.jsonEngine = jsonEngine;
  }

  public void setHeaders(List<MessageHeaderTo> headers) {
    // Unlike the request version, an empty list stores null rather than an empty object, when
    // Objects.isNullOrEmpty reports the list null or empty.
    if (!Objects.isNullOrEmpty(headers)) {
      JsonObject refHeaders = jsonEngine.newJsonObject();
      for (MessageHeaderTo reqHeader : headers) {
        if (reqHeader == null || StringUtils.isBlank(reqHeader.getName()) || reqHeader.getValue() == null) {
          continue;
        }

        // Lower-casing merges repeated names: the first value stays a string, and a second value
        // turns it into an array.
        JsonValue refHeader = refHeaders.get(reqHeader.getName().toLowerCase());
        if (refHeader == null) {
          refHeaders.put(reqHeader.getName().toLowerCase(), jsonEngine.newJsonString(reqHeader.getValue()));
        } else if (refHeader.isArray() != null) {
          refHeader.isArray().set(refHeader.isArray().size(),
                                  jsonEngine.newJsonString(reqHeader.getValue()));
        } else if (refHeader.isString() != null) {
          JsonArray refHeadersArray = jsonEngine.newJsonArray();
          refHeadersArray.set(0, refHeader);
          refHeadersArray.set(1, jsonEngine.newJsonString(reqHeader.getValue()));
          refHeaders.put(reqHeader.getName().toLowerCase(), refHeadersArray);
        }
      }
      root.put("headers", refHeaders);
    } else {
      root.put("headers", null);
    }
  }

  /**
   * Package-private, and read by RequestContainerJsonReference.setResponse.
   */
  JsonValue asJSON() {
    return root;
  }

  /**
   * For example, (404, "") writes {"code":404} and (null, "OK") writes {"message":"OK"}. A null
   * code with a blank message returns without touching "status".
   */
  public void setStatus(Integer statusCode, String statusMessage) {
    if (statusCode != null || !StringUtils.isBlank(statusMessage)) {
      final JsonObject status = jsonEngine.newJsonObject();
      if (statusCode != null) {
        status.put("code", jsonEngine.newJsonNumber(statusCode.intValue()));
      }
      if (!StringUtils.isBlank(statusMessage)) {
        status.put("message", jsonEngine.newJsonString(statusMessage));
      }
      root.put("status", status);
    }
  }

  /**
   * Blank text leaves "body" unset. Any Throwable from parsing stores the raw text as a JSON
   * string. A null parse result is handed to FunctionalUtils.ifNotNull with that string as its
   * fallback. The fallback string is built on every call, even when the parse succeeds.
   */
  public void setBody(String text) {
    if (!StringUtils.isBlank(text)) {
      try {
        final JsonValue json = jsonEngine.fromJson(text);
        root.put(
            "body",
            FunctionalUtils.ifNotNull(
                json, FunctionalUtils.<JsonValue>identity(), jsonEngine.newJsonString(text)));
      } catch (Throwable e) {
        root.put("body", jsonEngine.newJsonString(text));
      }
    }
  }
}
