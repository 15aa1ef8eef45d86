/*
 * Declares the read side of an asynchronous result. Its chaining methods return a promise that
 * settles after this one and either transform the value (map, flatMap), replace a rejection
 * (recoverOnReject), or run side effects (doOnResolve, doOnReject, doFinally). The deprecated then
 * and onError variants take untyped handlers whose return value may be a plain value or another
 * promise.
 */
package com.obletix.client.async;

import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.utils.Holder;

public interface Promise<C> {
    @Deprecated
    <T> Promise<T> then(PromiseHandler handler);

    @Deprecated
    <T> Promise<T> then(PromiseHandler handler, PromiseHandler<Throwable> errorHandler);

    @Deprecated
    <T> Promise<T> onError(PromiseHandler<Throwable> errorHandler);

    Promise<C> recoverOnReject(PromiseHandler<Throwable> errorHandler);

    Promise<C> recoverOnReject(Promise<C> promise);

    Promise<C> recoverOnReject(C value);

    Promise<C> recoverOnReject();

    <T> Promise<T> flatRecoverOnReject(Function<Throwable, Promise<T>> handler);

    <T> Promise<T> cast();

    boolean isDone();

    <T> Promise<T> flatMap(Function<C, Promise<T>> handler);

    /**
     * Same as flatMap but additionally checks that a value is not null
     *
     * @param handler
     * @param <T>
     * @return
     */
    <T> Promise<T> flatMapIfNotNull(Function<C, Promise<T>> handler);

    <T> Promise<T> flatMap(Promise<T> promise);

    <T> Promise<T> map(Function<C, T> handler);

    <T> Promise<T> mapIfNotNull(Function<C, T> handler);

    Promise<C> doOnReject(Consumer<Throwable> consumer);

    Promise<C> doOnResolve(Consumer<C> consumer);

    Promise<C> doOnResolveIfNotNull(Consumer<C> consumer);


    Promise<C> doFinally(Consumer<Deferred<C>> consumer);

    /**
     * Exposes the backing Deferred so helpers such as link can read state, result and error
     * directly.
     */
    Deferred getDeferred();

    Promise<Void> castToVoidPromise();

    Promise<C> assignTo(Holder<C> parentValueHolder);

    boolean cancel();
}
