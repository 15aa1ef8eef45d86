/*
 * Upper-cases a script value's text and returns it as a string value; a null value gives an empty
 * promise and arguments are ignored. toUpperCase without a locale follows the JVM default locale,
 * so results can vary, for example for i under a Turkish locale.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class UpperMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public UpperMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "upper";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        return Promises.of(new ScriptStringValue(value.toString().toUpperCase(), jsonEngine));
    }
}
