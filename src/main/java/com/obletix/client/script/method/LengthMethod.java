/*
 * Measures a script value. Arrays and objects report their element or entry count, JSON null gives
 * an empty promise, and everything else reports the character count of its text. JSON held by the
 * value is used directly, and other non-blank text is first tried as JSON.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptJsonValue;
import com.obletix.client.script.value.ScriptNumberValue;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class LengthMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public LengthMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "length";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        JsonValue jsonValue = null;
        String stringValue = null;
        if(value instanceof ScriptJsonValue) {
            jsonValue = ((ScriptJsonValue) value).getJsonValue();
        } else {
            stringValue = value.toString();
            if(stringValue == null) {
                return Promises.of();
            }
            // Blank text is never parsed, so a value of three spaces reports 3. Any parse failure
            // is swallowed, and the text length is used instead.
            if(!StringUtils.isBlank(stringValue)) {
                try {
                    jsonValue = jsonEngine.fromJson(stringValue);
                } catch (Throwable t) {
                    jsonValue = null;
                }
            }
        }

        if(jsonValue != null) {
            // For example, "[1,2,3]" parses to an array and gives 3, while abc fails to parse and
            // gives its 3 characters.
            if(jsonValue.isArray() != null) {
                return Promises.when(new ScriptNumberValue(jsonValue.isArray().size().intValue()));
            } else if(jsonValue.isObject() != null) {
                return Promises.when(new ScriptNumberValue(jsonValue.isObject().size().intValue()));
            } else if(jsonValue.isNull() != null) {
                return Promises.of();
            }
        }

        // JSON strings, numbers and booleans also end up here. For example, the text "ab" with its
        // quotes parses to a JSON string, so the result is its raw length 4, quotes included.
        if(stringValue == null) {
            stringValue = value.toString();
            if(stringValue == null) {
                return Promises.of();
            }
        }

        return Promises.when(new ScriptNumberValue(stringValue.length()));
    }
}
