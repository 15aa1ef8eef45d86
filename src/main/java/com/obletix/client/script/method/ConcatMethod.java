package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.StringUtils;

import java.util.List;

/**
 * <pre>
 * String.concat() method javascript-like implementation.
 * </pre>
 * This method concatenates the first argument to the calling string and returns a new string.
 */
public class ConcatMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public ConcatMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "concat";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if (value == null)
            return Promises.of();

        // For the moment, we handle one argument
        // TODO handle multiple arguments
        if (args != null && args.size() > 0 && args.get(0) != null) {

            String toConcat = value.toString();
            String arg = args.get(0).toString();

            // if arg is blank we return the calling string
            if (StringUtils.isBlank(arg)) {
                // A blank argument leaves the calling string as is; a blank calling string also
                // falls through to the final return.
                if (!StringUtils.isBlank(toConcat))
                    return Promises.of(new ScriptStringValue(toConcat, jsonEngine));

            } else {
                // Only a non-blank calling string gets the argument appended; a blank one falls
                // through to the final return unchanged.
                if (!StringUtils.isBlank(toConcat))
                    return Promises.of(new ScriptStringValue(toConcat.concat(arg), jsonEngine));
            }
        }

        // Fallback for every path above that did not return: the calling value's string form,
        // unmodified.
        return Promises.of(new ScriptStringValue(value.toString(), jsonEngine));
    }
}
