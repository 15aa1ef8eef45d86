/*
 * Produces a fresh identifier from the static UUIDGenerator.uuid call on every execute and returns
 * it as a string value bound to the JSON engine. The input value and arguments are ignored, so
 * even a null value yields a result.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.UUIDGenerator;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class UUIDGeneratorMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public UUIDGeneratorMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "uuid";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        return Promises.of(new ScriptStringValue(UUIDGenerator.uuid(), jsonEngine));
    }
}
