/*
 * Runs each test in a fresh Rhino context and scope, building the RegExp inside JavaScript.
 */
package com.obletix.client.util;

import com.obletix.client.tests.asserts.RegularExpressionEngine;
import com.obletix.client.utils.RegularExpression;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Tests values against JavaScript regular expressions, in Rhino, with JavaScript's own syntax and
 * flags.
 */
public class RhinoRegularExpressionEngine implements RegularExpressionEngine {

    @Override
    public boolean test(RegularExpression regex, String value) {
        // Enter binds a context to the current thread; the finally block exits on every path,
        // which keeps each enter paired with one exit.
        Context context = Context.enter();
        try {
            Scriptable scope = context.initSafeStandardObjects();
            // Pattern, flags and value go in as scope properties instead of script text, so quotes
            // or backslashes in them cannot change the evaluated script.
            ScriptableObject.putProperty(scope, "pattern", regex.regex);
            ScriptableObject.putProperty(scope, "flags", regex.flags);
            ScriptableObject.putProperty(scope, "value", value);
            return Context.toBoolean(context.evaluateString(scope,
                    "new RegExp(pattern, flags).test(value)", "regularExpression", 1, null));
        } finally {
            Context.exit();
        }
    }
}
