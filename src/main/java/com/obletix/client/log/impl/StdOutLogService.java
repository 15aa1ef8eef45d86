/*
 * Prints each log call as one line on standard output. The public methods format the message with
 * StringUtils.format and their params, then pass it to the private log, which builds the line.
 * Only the two debug methods and fine pass a class, so error, info, warning and the generic log
 * never carry a class prefix.
 */
package com.obletix.client.log.impl;

import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.StringUtils;

public class StdOutLogService implements LogService {

    /**
     * The line layout is "[SEVERITY] SimpleName: message", followed directly by the exception
     * message with no separator. For Debug, class Foo and message "x" it prints "[DEBUG] Foo: x".
     * A null class or exception adds the empty fallback string instead.
     */
    private void log(Severity severity, Class<?> clazz, String msg, Throwable e) {
        System.out.println("[" + severity.name().toUpperCase() + "] " + FunctionalUtils.ifNotNull(clazz, new Function<Class<?>, String>() {
            @Override
            public String apply(Class<?> clazz) {
                return clazz.getSimpleName() + ": ";
            }
        }, "") + msg + FunctionalUtils.ifNotNull(e, new Function<Throwable, String>() {
            @Override
            public String apply(Throwable e) {
                return e.getMessage();
            }
        }, ""));
    }

    @Override
    public void debug(Class<?> clazz, String msg, Object... params) {
        log(Severity.Debug, clazz, StringUtils.format(msg, params), null);
    }

    @Override
    public void debug(Class<?> clazz, String msg, Throwable e, Object... params) {
        log(Severity.Debug, clazz, StringUtils.format(msg, params), e);
    }

    @Override
    public void fine(Class<?> clazz, String msg, Object... params) {
        log(Severity.Fine, clazz, StringUtils.format(msg, params), null);
    }

    @Override
    public void error(String msg, Object... params) {
        log(Severity.Error, null, StringUtils.format(msg, params), null);
    }

    @Override
    public void error(String msg, Throwable e, Object... params) {
        log(Severity.Error, null, StringUtils.format(msg, params), e);
    }

    @Override
    public void info(String msg, Object... params) {
        log(Severity.Info, null, StringUtils.format(msg, params), null);
    }

    @Override
    public void warning(String msg, Object... params) {
        log(Severity.Warning, null, StringUtils.format(msg, params), null);
    }

    @Override
    public void log(Severity severity, String message, Object... params) {
        log(severity, null, StringUtils.format(message, params), null);
    }

}
