/*
 * Returns the current time as milliseconds since the Unix epoch, read from a new Date on each call
 * and wrapped as a number value. The input value and arguments are ignored entirely.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptNumberValue;

import java.util.Date;
import java.util.List;

public class TimestampMethod implements ScriptMethod {
    static final int MAX = 1_000_000_000;

    @Override
    public String getName() {
        return "timestamp";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        return Promises.when(new ScriptNumberValue(new Date().getTime()));
    }
}
