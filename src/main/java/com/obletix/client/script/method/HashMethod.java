/*
 * Hashes a script value's text with the algorithm named by the first argument and returns the
 * digest as a string value. Exactly two arguments are expected, the algorithm name and the output
 * format. Any other count, a null argument list or a null algorithm returns null. A failing lookup
 * or hash is logged and also returns null.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.log.LogService;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class HashMethod implements ScriptMethod {
    private final CryptoApi crypto;
    private final JsonEngine jsonEngine;
    private final LogService logService;

    public HashMethod(CryptoApi crypto, JsonEngine jsonEngine, LogService logService) {
        this.crypto = crypto;
        this.jsonEngine = jsonEngine;
        this.logService = logService;
    }

    @Override
    public String getName() {
        return "sha";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        if (args == null)
            return null;

        // Unlike the hmac method, the format argument is not optional here, so a call with only
        // the algorithm returns null.
        if (args.size() != 2)
            return null;

        try {
            CryptoApi.HashType algorithm = args.get(0) != null ?
                    CryptoApi.HashType.valueOf(args.get(0).toString().toUpperCase()) : null;
            CryptoApi.Output outputType = CryptoApi.Output.Base64;
            // A null second argument keeps the Base64 default; otherwise its text must name an
            // Output constant with exact case.
            if (args.get(1) != null) {
                outputType = CryptoApi.Output.valueOf(args.get(1).toString());
            }

            if (algorithm == null)
                return null;

            String hash = crypto.hash(algorithm, value.toString(), outputType);

            return Promises.when(new ScriptStringValue(hash, jsonEngine));
        } catch (Exception e) {
            logService.error("Cannot execute the " + getName() + " method due to ", e);
        }
        return null;
    }
}
