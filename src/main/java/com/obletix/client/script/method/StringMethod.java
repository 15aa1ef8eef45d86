/*
 * Wraps a script value's text in quotes and returns it as a string value. Double quotes are the
 * default; single quotes are used when the first argument trims to a single quote. Matching quotes
 * inside the text are escaped with a backslash. A null value gives an empty promise.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

/**
 * {@link ScriptMethod} implementation to transform a value to a quoted string.
 */
public class StringMethod implements ScriptMethod {
    final JsonEngine jsonEngine;

    public StringMethod(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    @Override
    public String getName() {
        return "string";
    }

    @Override
    public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
        if(value == null)
            return Promises.of();
        if(args != null && !args.isEmpty()) {
            if("'".equals(args.get(0).toString().trim()))
                return Promises.of(new ScriptStringValue("'" + escape(value.toString(), '\'') + "'", jsonEngine));
        }
        return Promises.of(new ScriptStringValue("\"" + escape(value.toString(), '\"') + "\"", jsonEngine));
    }

    /**
     * Puts a backslash before each occurrence of quote unless an odd run of backslashes already
     * precedes it, and copies every backslash unchanged. The flag toggles per backslash. For
     * example, with quote ' the text it's becomes it\'s, a\'b stays as is, and a\\'b becomes
     * a\\\'b.
     */
    private String escape(String value, char quote) {
        if(value == null)
            return null;

        StringBuilder output = new StringBuilder();
        boolean escape = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if(ch == '\\') {
                escape = !escape;
            } else if(ch == quote) {
                if(!escape) {
                    output.append('\\');
                }
                escape = false;
            } else {
                escape = false;
            }
            output.append(ch);
        }

        return output.toString();
    }
}
