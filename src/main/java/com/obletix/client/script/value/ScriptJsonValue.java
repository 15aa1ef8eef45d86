/*
 * Wraps a parsed JSON value as a script value that can be navigated by path, one step at a time.
 * Objects are stepped into by key and arrays by numeric index, and each hit is wrapped again with
 * the same engine; a JSON string is handed to ScriptStringValue, which parses its text as JSON in
 * turn. Any miss returns Promises.of() with no argument.
 */
package com.obletix.client.script.value;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.runtime.ScriptValue;

public class ScriptJsonValue implements ScriptValue {

    private final JsonValue value;
    private final JsonEngine engine;

    public ScriptJsonValue(JsonValue value, JsonEngine engine) {
        this.value = value;
        this.engine = engine;
    }

    /**
     * JSON strings yield their raw text without quotes; other values use the JsonValue's own
     * string form.
     */
    @Override
    public String toString() {
        if (value == null || value.isNull() != null) {
            return null;
        }
        if (value.isString() != null) {
            return value.isString().stringValue();
        }
        return value.toString();
    }

    @Override
    public Promise<ScriptValue> select(String path) {
        if (value == null) {
            return Promises.of();
        }
        if (value.isObject() != null) {
            JsonValue jsonValue = value.isObject().get(path);
            if (jsonValue != null) {
                return Promises.of(new ScriptJsonValue(jsonValue, engine));
            }
        } else if (value.isArray() != null) {
            // A path that is not a number, is negative or is past the end gives no match instead
            // of an error; for a three-item array, 2 selects the last item and 3 selects nothing.
            try {
                Integer index = Integer.valueOf(path);
                if (index != null && index >= 0 && index < value.isArray().size()) {
                    JsonValue jsonValue = value.isArray().get(index);
                    if (jsonValue != null) {
                        return Promises.of(new ScriptJsonValue(jsonValue, engine));
                    }
                }
            } catch (NumberFormatException e) {
            }
        } else if (value.isString() != null) {
            return new ScriptStringValue(value.isString().stringValue(), engine).select(path);
        }

        return Promises.of();
    }

    public JsonValue getJsonValue() {
        return value;
    }
}
