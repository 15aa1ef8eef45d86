package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.RandomValueGenerator;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptNumberValue;

import java.util.List;

/**
 * {@link ScriptMethod} implementation to generate a random number, optionally bounded by the first argument.
 */
public class RandomNumberMethod implements ScriptMethod {
    /**
     * Upper bound, exclusive, for generated numbers; also the ceiling a caller-supplied bound must
     * stay under.
     */
    static final int MAX = 1_000_000_000;

    final RandomValueGenerator generator;

    public RandomNumberMethod(RandomValueGenerator generator) {
        this.generator = generator;
    }

    @Override
    public String getName() {
        return "random";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (args != null && !args.isEmpty()) {
            try {
                // Only the first argument counts; a non-numeric value throws and falls back to the
                // default range.
                Integer max = Integer.valueOf(args.iterator().next().toString());
                // Bounds at or above MAX, zero or below are ignored; for example 2000000000 still
                // gives a number in [0, 1000000000).
                if(max != null && max > 0 && max < MAX) {
                    return Promises.when(new ScriptNumberValue(generator.nextInt(max)));
                }
            } catch (NumberFormatException nfe) {
                // Just do nothing
            }
        }
        return Promises.when(new ScriptNumberValue(generator.nextInt(MAX)));
    }
}
