/*
 * Extracts part of a script value's text using a start index and an optional end index taken from
 * the arguments, clamping bad bounds rather than failing. A null value gives an empty promise.
 * Without a start argument, or when an index is not a number, the whole text is returned; in the
 * second case the arguments are logged through LogService first.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class SubStringMethod implements ScriptMethod {
    final JsonEngine jsonEngine;
    private final LogService logService;

    public SubStringMethod(JsonEngine jsonEngine, LogService logService) {
        this.jsonEngine = jsonEngine;
        this.logService = logService;
    }

    @Override
    public String getName() {
        return "substring";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        if(args != null && args.size() > 0 && args.get(0) != null) {
            String stringValue = value.toString();
            try {
                int start = Integer.valueOf(args.get(0).toString());
                // A start below zero or past the end falls back to 0, so "hello" with start 9
                // returns "hello".
                if(start < 0 || start > stringValue.length())
                    start = 0;
                if(args.size() > 1 && args.get(1) != null) {
                    int end = Integer.valueOf(args.get(1).toString());
                    // Only an end past the length is clamped. A negative end, or one below start,
                    // hits the start > end check and yields an empty string: "hello" with 3 and 1
                    // gives "", while 1 and 3 gives "el".
                    if(end > stringValue.length())
                        end = stringValue.length();
                    return Promises.of(new ScriptStringValue(start > end ? "" : stringValue.substring(start, end), jsonEngine));
                } else {
                    return Promises.of(new ScriptStringValue(stringValue.substring(start), jsonEngine));
                }
            } catch (NumberFormatException e) {
                logService.error("Failed to evaluate substring with args: " + StringUtils.joiner(args, new Function<ScriptValue, String>() {
                    @Override
                    public String apply(ScriptValue input) {
                        return input.toString();
                    }
                }).joinWith(", "), e);
            }
        }

        return Promises.of(new ScriptStringValue(value.toString(), jsonEngine));
    }
}
