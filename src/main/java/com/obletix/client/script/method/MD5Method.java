/*
 * Returns the MD5 digest of a script value's text as a string value, computed by the injected
 * CryptoApi in whatever text form that API produces. A null value gives an empty promise and
 * arguments are ignored; unlike the sha and hmac methods there is no output format argument.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class MD5Method implements ScriptMethod {
    private final CryptoApi cryptoApi;
    final JsonEngine jsonEngine;

    public MD5Method(CryptoApi cryptoApi, JsonEngine jsonEngine) {
        this.cryptoApi = cryptoApi;
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "md5";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        return Promises.when(new ScriptStringValue(cryptoApi.md5(value.toString()), jsonEngine));
    }
}
