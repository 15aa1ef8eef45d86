/*
 * Turns a script value into Base64 text. execute takes the value's toString form, passes it to the
 * injected Base64 encoder, and wraps the result as a string value bound to the JSON engine. A null
 * value yields an empty promise, arguments are ignored, and getName reports "base64".
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.Base64;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class Base64Method implements ScriptMethod {
    private final Base64 base64;
    final JsonEngine jsonEngine;

    public Base64Method(Base64 base64, JsonEngine jsonEngine) {
        this.base64 = base64;
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "base64";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();
        return Promises.of(new ScriptStringValue(base64.encode(value.toString()), jsonEngine));
    }
}
