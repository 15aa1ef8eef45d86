/*
 * Fills a caller-supplied JSON object with a request entry's name and the JSON forms of its
 * request and response. asJSON returns that same object, so any later setter call changes what
 * earlier callers hold.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;

/**
 * A JSON representation of EntityType.Request
 */

public class RequestContainerJsonReference {

  JsonObject root;
  JsonEngine jsonEngine;

  public RequestContainerJsonReference(JsonObject root, JsonEngine jsonEngine) {
    this.root = root;
    this.jsonEngine = jsonEngine;
  }

  public void setName(String name) {
    root.put("name", jsonEngine.newJsonString(name));
  }

  public void setRequest(RequestJSONReference request) {
    // Stores the request's own root object, so later changes to that RequestJSONReference show up
    // here too.
    root.put("request", request == null ? null : request.asJSON());
  }

  public void setResponse(ResponseJSONReference response) {
    root.put("response", response == null ? null : response.asJSON());
  }

  public JsonValue asJSON() {
    return root;
  }
}
