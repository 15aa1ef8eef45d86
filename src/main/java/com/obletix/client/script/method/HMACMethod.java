/*
 * Computes a keyed hash of a script value's text through the injected CryptoApi and returns it as
 * a string value. Arguments are positional: algorithm name, secret, then an optional output format
 * that defaults to Base64. A null value gives an empty promise, while missing arguments, a null
 * algorithm or a thrown exception give null instead; a thrown exception is logged first.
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

public class HMACMethod implements ScriptMethod {
    private final CryptoApi crypto;
    private final JsonEngine jsonEngine;
    private final LogService logService;

    public HMACMethod(CryptoApi crypto, JsonEngine jsonEngine, LogService logService) {
        this.crypto = crypto;
        this.jsonEngine = jsonEngine;
        this.logService = logService;
    }

    @Override
    public String getName() {
        return "hmac";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        // Both an algorithm and a secret are read below, so a null list or fewer than two
        // arguments return null.
        if (args == null)
            return null;

        if (args.size() < 2)
            return null;

        try {
            // Upper-casing lets an algorithm name in any letter case match the same constant; a
            // name with no HashType constant throws IllegalArgumentException, which the catch
            // logs.
            CryptoApi.HashType algorithm = args.get(0) != null ?
                    CryptoApi.HashType.valueOf(args.get(0).toString().toUpperCase()) : null;
            String secret = args.get(1) != null ? args.get(1).toString() : "";
            CryptoApi.Output outputType = CryptoApi.Output.Base64;
            if (args.size() > 2 && args.get(2) != null) {
                // The format name is not upper-cased, so it must match an Output constant exactly.
                outputType = CryptoApi.Output.valueOf(args.get(2).toString());
            }

            if (algorithm == null)
                return null;

            String hash = crypto.hmac(algorithm, secret, value.toString(), outputType);

            return Promises.of(new ScriptStringValue(hash, jsonEngine));
        } catch (Exception e) {
            logService.error("Cannot execute the " + getName() + " method.", e);
        }
        return null;
    }
}
