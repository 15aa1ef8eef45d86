/*
 * Declares the writable side of a promise: a holder that starts PENDING, settles once to SUCCESS
 * or ERROR, and notifies handlers registered while pending. Each Promise reads its state, result
 * and error through it.
 */
package com.obletix.client.async;

import com.obletix.client.utils.NotNull;
import com.obletix.client.utils.Nullable;

/**
 * Liaison between Promise and adapted callback. Resolves the promise.
 *
 */
public interface Deferred<T> {
    /**
     * isTerminal is true for both settled states, so it tells PENDING from completed without
     * comparing against each value.
     */
    enum State {
        PENDING(false),
        SUCCESS(true),
        ERROR(true);

        public boolean isTerminal;

        State(boolean isTerminal) {
            this.isTerminal = isTerminal;
        }
    }

    T getResult();

    Throwable getError();

    @NotNull
    State getState();

    Promise<T> promise();

    boolean cancel();

    void resolveLater(T result);

    void resolve();

    void resolve(@Nullable T result);

    void reject(Throwable error);

    void reject(String warningMessage);

    PromiseHandler<T> resolver();

    PromiseHandler<Throwable> rejector();

    void addDeferredResolvedHandler(DeferredResolvedHandler handler);

    boolean safeResolve();

    boolean safeResolve(T value);

    boolean safeReject(Throwable error);

    interface DeferredResolvedHandler {
        void onResolve(Deferred<?> deferred);
    }

    /**
     * Marker for errors that DeferredImpl.reject records without logging.
     */
    interface NotLoggedException {
    }
}
