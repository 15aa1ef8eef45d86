/*
 * Single-shot implementation of Deferred. complete writes result, error and state once, then runs
 * each registered handler in registration order and clears the list. Handlers can be added only
 * while pending, so callers must check the state first and act directly on a settled deferred, as
 * PromiseImpl does. Each call to promise() creates a new PromiseImpl view over the same state.
 */
package com.obletix.client.async.impl;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.exception.NotLoggedExceptionImpl;
import com.obletix.client.log.LogService;
import com.obletix.client.utils.NotNull;
import com.obletix.client.utils.Nullable;
import com.obletix.client.utils.Objects;

import java.util.ArrayList;
import java.util.List;

public class DeferredImpl<T> implements Deferred<T> {
    private T result;
    private Throwable error;
    private final List<DeferredResolvedHandler> handlers = new ArrayList<DeferredResolvedHandler>();

    private State state = State.PENDING;

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    @NotNull
    public State getState() {
        return state;
    }

    /**
     * Throws once the deferred is settled, because handlers added after completion would never
     * run.
     */
    public void addDeferredResolvedHandler(@NotNull DeferredResolvedHandler handler) {
        if (getState() != State.PENDING)
            throw new IllegalStateException("Deferred has been already resolved");
        handlers.add(handler);
    }

    public boolean safeResolve() {
        return safeResolve(null);
    }

    /**
     * Returns false instead of throwing when already settled; e.g. a safeResolve after resolve
     * changes nothing and returns false.
     */
    public boolean safeResolve(T value) {
        if (state == State.PENDING) {
            resolve(value);
            return true;
        }
        return false;
    }

    public boolean safeReject(Throwable error) {
        if (state == State.PENDING) {
            reject(error);
            return true;
        }
        return false;
    }

    public Promise<T> promise() {
        return new PromiseImpl<T>(this);
    }

    /**
     * Removes all handlers, so that they won't be executed
     *
     * @return false if there were no handlers
     */
    public boolean cancel() {
        // Only removes handlers. The state stays PENDING, so the deferred can still be completed
        // later, just without notifying anyone.
        boolean hasHandlers = !handlers.isEmpty();
        handlers.clear();
        return hasHandlers;
    }

    public void resolveLater(T result) {
        resolve(result);
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(T result) {
        complete(State.SUCCESS, result, null);
    }

    public void reject(Throwable error) {
        // Errors marked NotLoggedException skip the log, and a null error is recorded without
        // logging.
        if (error != null && !(error instanceof NotLoggedException))
            LogService.LogServiceHolder.LOG_SERVICE.error(error.getMessage(),error);
        complete(State.ERROR, null, error);
    }

    public void reject(String warningMessage) {
        // A null or empty message rejects with a bare RuntimeException and logs nothing. Otherwise
        // the message is logged as a warning and wrapped in a NotLoggedExceptionImpl; because
        // complete is called directly, no error-level log is written.
        if (Objects.isNullOrEmpty(warningMessage)) {
            complete(State.ERROR, null, new RuntimeException());
        } else {
            LogService.LogServiceHolder.LOG_SERVICE.warning(warningMessage);
            complete(State.ERROR, null, new NotLoggedExceptionImpl(warningMessage));
        }
    }

    protected void complete(@NotNull State state, @Nullable T result, @Nullable Throwable error) {
        // Makes resolve and reject callable at most once; safeResolve and safeReject avoid this
        // exception.
        if (this.state != State.PENDING)
            throw new IllegalStateException("This promise has been already resolved");

        // The state is written before the handlers run, so they see the settled values.
        this.error = error;
        this.result = result;
        this.state = state;

        //noinspection unchecked
        for (DeferredResolvedHandler handler : handlers) {
            // An exception from one handler is swallowed so that the remaining handlers still run.
            try {
                handler.onResolve(this);
            } catch (Exception ignored) {

            }
        }
        handlers.clear();
    }

    /**
     * Adapter for then-style callbacks; it resolves this deferred and returns null.
     */
    public PromiseHandler<T> resolver() {
        return new PromiseHandler<T>() {
            public Object on(T value) {
                resolve(value);
                return null;
            }
        };
    }

    public PromiseHandler<Throwable> rejector() {
        return new PromiseHandler<Throwable>() {
            public Object on(Throwable error) {
                reject(error);
                return null;
            }
        };
    }
}
