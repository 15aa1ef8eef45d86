/*
 * Treats a script string as possibly holding JSON text and selects from it by path. Each select
 * call parses the whole string again with the JsonEngine, then takes an object member by key or an
 * array item by numeric index and wraps it in ScriptJsonValue; other JSON kinds give no match.
 */
package com.obletix.client.script.value;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.utils.StringUtils;

public class ScriptStringValue implements ScriptValue {

    private final String value;
    private final JsonEngine jsonParser;

    public ScriptStringValue(String value, JsonEngine jsonParser) {
        this.value = value;
        this.jsonParser = jsonParser;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public Promise<ScriptValue> select(String path) {
        // Blank text is never parsed and gives the same empty result as a miss.
        if (StringUtils.isBlank(value)) {
            return Promises.of();
        }

        try {
            final JsonValue json = jsonParser.fromJson(value);

            if (json != null) {
                if (json.isObject() != null) {
                    JsonValue jsonValue = json.isObject().get(path);
                    if (jsonValue != null) {
                        return Promises.of(new ScriptJsonValue(jsonValue, jsonParser));
                    }
                } else if (json.isArray() != null) {
                    // Non-numeric, negative or out-of-range indexes give no match; for the text
                    // [10,20], path 1 selects 20 and path 2 selects nothing.
                    try {
                        Integer index = Integer.valueOf(path);
                        if (index != null && index >= 0 && index < json.isArray().size()) {
                            JsonValue jsonValue = json.isArray().get(index);
                            if (jsonValue != null) {
                                return Promises.of(new ScriptJsonValue(jsonValue, jsonParser));
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (JsonException e) {
            // Text that is not valid JSON is printed to standard error and treated as no match
            // rather than a failure.
            e.printStackTrace();
        }

        return Promises.of();
    }
}
