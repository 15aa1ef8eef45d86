package com.obletix.client.log.impl;

import com.obletix.client.function.Executor;
import com.obletix.client.log.LogService;

public class MockLogService implements LogService {

    private final Class<?> clazz;
    private final Executor callBack;

    public MockLogService(Class<?> clazz) {
        this.clazz = clazz;
        // The default callback does nothing, so with the one-argument constructor every call has
        // no effect.
        this.callBack = new Executor() {
            @Override
            public void execute() {
            }
        };
    }

    public MockLogService(Class<?> clazz, Executor callBack) {
        this.clazz = clazz;
        this.callBack = callBack;
    }

    @Override
    public void debug(Class<?> clazz, String msg, Object... params) {
        callBack.execute();
    }

    @Override
    public void debug(Class<?> clazz, String msg, Throwable e, Object... params) {
        callBack.execute();
    }

    @Override
    public void fine(Class<?> clazz, String msg, Object... params) {
        callBack.execute();
    }

    @Override
    public void error(String msg, Object... params) {
        callBack.execute();
    }

    @Override
    public void error(String msg, Throwable e, Object... params) {
        callBack.execute();
    }

    @Override
    public void info(String msg, Object... params) {
        callBack.execute();
    }

    @Override
    public void warning(String msg, Object... params) {
        callBack.execute();
    }

    @Override
    public void log(Severity severity, String message, Object... params) {
        severity.log(this, message, clazz);
    }

}
