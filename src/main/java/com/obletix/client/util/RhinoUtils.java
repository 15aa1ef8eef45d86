package com.obletix.client.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Prepares Rhino, the JavaScript engine that runs the regular expressions of the assertions.
 */
public final class RhinoUtils {

    private RhinoUtils() {
    }

    /**
     * Installs, once per class loader, a global context factory that interprets ES6 scripts instead
     * of compiling them to classes.
     */
    public static synchronized void initializeRhino() {
        // initGlobal refuses a second global factory; this check makes repeated calls do nothing,
        // and synchronized stops two threads from both passing it.
        if (ContextFactory.hasExplicitGlobal()) {
            return;
        }
        ContextFactory.initGlobal(new ContextFactory() {
            @Override
            protected void onContextCreated(Context context) {
                context.setLanguageVersion(Context.VERSION_ES6);
                // Level -1 selects the interpreter.
                context.setOptimizationLevel(-1);
                super.onContextCreated(context);
            }
        });
    }
}
