/*
 * Evaluates a JSON path, given as the first argument, against a script value and returns the match
 * as a JSON value. A value that already holds JSON is used directly, and any other value is parsed
 * from its text. A null value, a missing path, a JSON null root, no match or a JsonException each
 * give an empty promise.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptJsonValue;

import java.util.List;

public class JsonPathMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public JsonPathMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "jsonPath";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        if (args == null || args.isEmpty() || args.get(0) == null) {
            return Promises.of();
        } else {
            try {
                JsonValue root;
                // The held JsonValue is used as is, so JSON values skip the text round trip
                // through fromJson.
                if (value instanceof ScriptJsonValue) {
                    root = ((ScriptJsonValue) value).getJsonValue();
                } else {
                    root = jsonEngine.fromJson(value.toString());
                }

                // A non-null result from isNull() marks a JSON null root, which has nothing to
                // search.
                if (root == null || root.isNull() != null) {
                    return Promises.of();
                }
                JsonValue val = jsonEngine.jsonPath(root, args.get(0).toString());
                if (val != null) {
                    return Promises.of(new ScriptJsonValue(val, jsonEngine));
                }
            } catch (JsonException e) {
                // just ignore and return an empty value
            }
            return Promises.of();
        }
    }
}
