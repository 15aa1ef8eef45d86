package com.obletix.client.script.value;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.script.runtime.ScriptValue;

/**
 * Script value over an integer; its text is the plain number, and nothing can be selected below
 * it.
 */
public class ScriptNumberValue implements ScriptValue {

    /**
     * A long, so values beyond the int range keep all their digits in toString.
     */
    private final long value;

    public ScriptNumberValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public Promise<ScriptValue> select(String path) {
        // The result is always empty, whatever the path.
        return Promises.of();
    }
}
