package com.obletix.client.async;

import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.utils.Holder;

public interface Promise<C> {
    /**
     * Handlers get the raw value; returning a promise makes the result follow it, and returning
     * null resolves it with null.
     */
    @Deprecated
    <T> Promise<T> then(PromiseHandler p0);

    @Deprecated
    <T> Promise<T> then(PromiseHandler p0, PromiseHandler<Throwable> p1);

    @Deprecated
    <T> Promise<T> onError(PromiseHandler<Throwable> p0);

    /**
     * A rejection is replaced by whatever the handler returns; successful values pass through
     * unchanged.
     */
    Promise<C> recoverOnReject(PromiseHandler<Throwable> p0);

    Promise<C> recoverOnReject(Promise<C> p0);

    Promise<C> recoverOnReject(C p0);

    Promise<C> recoverOnReject();

    <T> Promise<T> flatRecoverOnReject(Function<Throwable, Promise<T>> p0);

    <T> Promise<T> cast();

    boolean isDone();

    <T> Promise<T> flatMap(Function<C, Promise<T>> p0);

    /**
     * Same as flatMap but additionally checks that a value is not null
     *
     * @param p0
     * @param <T>
     * @return
     */
    <T> Promise<T> flatMapIfNotNull(Function<C, Promise<T>> p0);

    <T> Promise<T> flatMap(Promise<T> p0);

    <T> Promise<T> map(Function<C, T> p0);

    <T> Promise<T> mapIfNotNull(Function<C, T> p0);

    /**
     * Returns this promise unchanged; consumer failures are logged rather than propagated.
     */
    Promise<C> doOnReject(Consumer<Throwable> p0);

    Promise<C> doOnResolve(Consumer<C> p0);

    Promise<C> doOnResolveIfNotNull(Consumer<C> p0);


    Promise<C> doFinally(Consumer<Deferred<C>> p0);

    Deferred getDeferred();

    Promise<Void> castToVoidPromise();

    Promise<C> assignTo(Holder<C> p0);

    /**
     * Drops pending listeners without settling the deferred, so the chains built on it never
     * complete.
     */
    boolean cancel();
}
