/*
 * Read-only view over a Deferred that builds promise chains. Each derived promise gets its own
 * DeferredImpl, which the source fills immediately if it is already settled or from a completion
 * handler otherwise. link forwards one promise's outcome into another deferred, which lets
 * handlers return promises. map, mapIfNotNull, doOnResolve, castToVoidPromise and assignTo all
 * funnel into flatMap, and the recover variants go through then with only an error handler.
 * doOnReject and doFinally return this rather than a new promise.
 */
package com.obletix.client.async.impl;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.async.Promises;
import com.obletix.client.exception.MavenMojoExitingException;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.NotNull;
import com.obletix.client.utils.Nullable;

public class PromiseImpl<C> implements Promise<C> {
    private final Deferred<C> deferred;

    PromiseImpl(Deferred<C> deferred) {
        this.deferred = deferred;
    }

    /**
     * A null source resolves the target with null. A target that is no longer pending is left
     * alone, so a late outcome cannot complete it twice. A settled source copies its state at
     * once; a pending one copies it when it settles.
     */
    protected static void link(@Nullable Promise from, final Deferred to) {
        if (from == null) {
            to.resolve(null);
            return;
        }

        if (to.getState() != Deferred.State.PENDING)
            return;

        if (from.isDone()) {
            //noinspection unchecked
            Deferred fromDeferred = from.getDeferred();
            if (fromDeferred.getState() == Deferred.State.ERROR) {
                //noinspection unchecked
                to.reject(fromDeferred.getError());
            } else if (fromDeferred.getState() == Deferred.State.SUCCESS) {
                //noinspection unchecked
                to.resolve(fromDeferred.getResult());
            }
        } else
            //noinspection unchecked
            from.getDeferred().addDeferredResolvedHandler(new Deferred.DeferredResolvedHandler() {
                public void onResolve(Deferred resolvedDeferred) {
                    // Checked again at completion time because the target may have been settled in
                    // the meantime.
                    if (to.getState() != Deferred.State.PENDING)
                        return;

                    if (resolvedDeferred.getState() == Deferred.State.ERROR) {
                        to.reject(resolvedDeferred.getError());
                    } else if (resolvedDeferred.getState() == Deferred.State.SUCCESS) {
                        //noinspection unchecked
                        to.resolve(resolvedDeferred.getResult());
                    }
                }
            });
    }

    public <T> Promise<T> then(@NotNull PromiseHandler handler) {
        return then(handler, null);
    }

    /**
     * At least one handler is required. The missing side passes the value or error straight
     * through to the returned promise.
     */
    public <T> Promise<T> then(@Nullable final PromiseHandler handler, @Nullable final PromiseHandler<Throwable> errorHandler) {
        if(handler == null && errorHandler == null)
            throw new IllegalArgumentException("At least one of the handlers should be not null");

        final Deferred futureDeferred = new DeferredImpl();

        // A settled source is handled immediately, because addDeferredResolvedHandler would throw.
        if (isDone()){
            notifyHandlers(futureDeferred, handler, errorHandler);
        }
        else {
            deferred.addDeferredResolvedHandler(new Deferred.DeferredResolvedHandler() {
                @SuppressWarnings("unchecked")
                public void onResolve(Deferred deferred) {
                    notifyHandlers(futureDeferred, handler, errorHandler);
                }
            });
        }

        return (Promise<T>) futureDeferred.promise();
    }

    @SuppressWarnings("unchecked")
    private void notifyHandlers(Deferred futureDeferred, PromiseHandler handler, PromiseHandler<Throwable> errorHandler) {
        if (deferred.getState() == Deferred.State.SUCCESS) {
            if (handler != null) {
                try {
                    Object handlerPromise = handler.on(deferred.getResult());
                    link(Promises.when(handlerPromise), futureDeferred);
                } catch (Throwable e) {
                    futureDeferred.reject(e);
                }
            } else
                futureDeferred.resolve(deferred.getResult());
        } else if (deferred.getState() == Deferred.State.ERROR) {
            if (errorHandler != null) {
                try {
                    Object handlerPromise = errorHandler.on(deferred.getError());
                    link(Promises.when(handlerPromise), futureDeferred);
                } catch (Throwable e) {
                    futureDeferred.reject(e);
                }
            } else
                futureDeferred.reject(deferred.getError());
        }
    }

    @Deprecated
    public <T> Promise<T> onError(@NotNull PromiseHandler<Throwable> errorHandler) {
        return then(null, errorHandler);
    }

    public Promise<C> recoverOnReject(PromiseHandler<Throwable> errorHandler) {
        return then(null, errorHandler);
    }

    /**
     * Ignores the error and makes the result follow the given promise.
     */
    public Promise<C> recoverOnReject(final Promise<C> promise) {
        return recoverOnReject(new PromiseHandler<Throwable>() {
            public Object on(@Nullable Throwable error) {
                return promise;
            }
        });
    }

    /**
     * E.g. a rejected promise with recoverOnReject(5) yields a promise resolved with 5; success
     * values pass through unchanged.
     */
    public Promise<C> recoverOnReject(final C value) {
        return recoverOnReject(new PromiseHandler<Throwable>() {
            public Object on(@Nullable Throwable error) {
                return value;
            }
        });
    }

    /**
     * Turns any rejection into a resolution with null.
     */
    public Promise<C> recoverOnReject() {
        return recoverOnReject(new PromiseHandler<Throwable>() {
            public Object on(@Nullable Throwable error) {
                return null;
            }
        });
    }

    /**
     * On success, the original value passes through untouched; on rejection, the result follows
     * the promise that handler returns.
     */
    public <T> Promise<T> flatRecoverOnReject(final Function<Throwable, Promise<T>> handler) {
        return then(null, new PromiseHandler<Throwable>() {
            public Object on(@Nullable Throwable error) {
                return handler.apply(error);
            }
        });
    }


    @SuppressWarnings("unchecked")
    public <T> Promise<T> cast() {
        return (Promise<T>) this;
    }

    public boolean isDone() {
        return deferred.getState() != Deferred.State.PENDING;
    }

    /**
     * When already settled, the handler's own promise is returned rather than a new one, and a
     * null return becomes a null-resolved promise. A rejected source yields a new rejected promise
     * with the same error, which Promises.reject logs again unless it is a NotLoggedException.
     */
    public <T> Promise<T> flatMap(final Function<C, Promise<T>> handler) {
        if (isDone()) {
            if (deferred.getState() == Deferred.State.SUCCESS) {
                try {
                    Promise<T> result = handler.apply(deferred.getResult());

                    if (result != null)
                        return result;

                    return Promises.of();
                } catch (Throwable e) {
                    return Promises.reject(e);
                }
            } else
                return Promises.reject(deferred.getError());
        } else {
            // While pending, the result is a new deferred that link ties to the handler's promise
            // once this one settles; a null handler return resolves it with null through link.
            final Deferred<T> futureDeferred = new DeferredImpl<T>();

            deferred.addDeferredResolvedHandler(new Deferred.DeferredResolvedHandler() {
                public void onResolve(Deferred<?> deferred) {
                    DeferredImpl.State state = deferred.getState();

                    if (state == Deferred.State.SUCCESS) {
                        try {
                            link(handler.apply((C) deferred.getResult()), futureDeferred);
                        } catch (Throwable e) {
                            futureDeferred.reject(e);
                        }

                    } else
                        futureDeferred.reject(deferred.getError());
                }
            });
            return futureDeferred.promise();
        }
    }

    public <T> Promise<T> flatMapIfNotNull(final Function<C, Promise<T>> handler) {
        return flatMap(new Function<C, Promise<T>>() {
            public Promise<T> apply(C value) {
                // A null value short-circuits to a null-resolved promise without calling handler.
                if (value == null)
                    return Promises.<T>of();
                else return handler.apply(value);
            }
        });
    }

    public <T> Promise<T> flatMap(final Promise<T> promise) {
        return flatMap(new Function<C, Promise<T>>() {
            public Promise<T> apply(C input) {
                return promise;
            }
        });
    }

    /**
     * Wraps the handler's return in an already resolved promise; an exception from handler rejects
     * the result through flatMap's catch.
     */
    public <T> Promise<T> map(final Function<C, T> handler) {
        return flatMap(new Function<C, Promise<T>>() {
            public Promise<T> apply(C input) {
                return Promises.of(handler.apply(input));
            }
        });
    }

    public <T> Promise<T> mapIfNotNull(final Function<C, T> handler) {
        return flatMap(new Function<C, Promise<T>>() {
            public Promise<T> apply(C input) {
                if (input == null)
                    return Promises.of();
                else return Promises.of(handler.apply(input));
            }
        });
    }

    /**
     * While pending, the registered handler calls doOnReject again after settlement, and consumer
     * then runs only if the state is ERROR. Consumer exceptions are logged and swallowed, except
     * MavenMojoExitingException, which is rethrown.
     */
    public Promise<C> doOnReject(final Consumer<Throwable> consumer) {
        try {
            if (getDeferred().getState() == Deferred.State.ERROR) consumer.consume(getDeferred().getError());
            else if (!isDone()) {
                deferred.addDeferredResolvedHandler(new Deferred.DeferredResolvedHandler() {
                    public void onResolve(Deferred<?> deferred) {
                        doOnReject(consumer);
                    }
                });
            }
        } catch (Throwable throwable) {
            if (throwable instanceof MavenMojoExitingException) throw throwable;
            else {
                LogService.LogServiceHolder.LOG_SERVICE.error("Consumer threw an error when being notified of error", throwable);
            }
        }
        return this;
    }


    /**
     * Built on map, so it returns a new promise, and a throwing consumer rejects that promise
     * instead of being logged.
     */
    public Promise<C> doOnResolve(final Consumer<C> consumer) {
        return map(new Function<C, C>() {
            public C apply(C input) {
                consumer.consume(input);
                return input;
            }
        });
    }

    public Promise<C> doOnResolveIfNotNull(final Consumer<C> consumer) {
        return doOnResolve(new Consumer<C>() {
            public void consume(C value) {
                if (value == null)
                    return;
                consumer.consume(value);
            }
        });
    }

    /**
     * Runs consumer for both outcomes, with the same deferred re-entry and exception handling as
     * doOnReject.
     */
    public Promise<C> doFinally(final Consumer<Deferred<C>> consumer) {
        try {
            if (isDone()) consumer.consume(deferred);
            else deferred.addDeferredResolvedHandler(
                    new Deferred.DeferredResolvedHandler() {
                        public void onResolve(Deferred<?> deferred) {
                            doFinally(consumer);
                        }
                    }
            );
        } catch (Throwable throwable) {
            if (throwable instanceof MavenMojoExitingException) throw throwable;
            else
                LogService.LogServiceHolder.LOG_SERVICE.error("Consumer threw an error,when being notified of final state of promise", throwable);
        }
        return this;
    }

    /**
     * Settles when this promise settles but discards the value; a rejection passes through.
     */
    public Promise<Void> castToVoidPromise() {
        return this.<Void>map(new Function<C, Void>() {
            public Void apply(C whatever) {
                return null;
            }
        });
    }

    /**
     * Stores the resolved value in the holder as a side effect and passes it on.
     */
    public Promise<C> assignTo(final Holder<C> parentValueHolder) {
        return map(new Function<C, C>() {
            public C apply(C value) {
                parentValueHolder.value = value;
                return value;
            }
        });
    }

    /**
     * Drops every callback registered on the shared deferred, so chains built from it stop
     * receiving its outcome, while its state stays unchanged.
     */
    public boolean cancel() {
        return deferred.cancel();
    }

    public Deferred getDeferred() {
        return deferred;
    }
}
