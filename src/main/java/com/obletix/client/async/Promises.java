/*
 * Static factories and combinators that build settled or composed promises on top of DeferredImpl.
 * all waits for every input and keeps the results in input order, and combine reuses all for two
 * promises. get reads an already settled promise synchronously. create hands user code a fresh
 * Deferred and turns its exceptions into a rejection while the deferred is still pending.
 */
package com.obletix.client.async;

import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Executor;
import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.ListUtils;
import com.obletix.client.utils.Nullable;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Promises {
    protected Promises() {
    }

    /**
     * An existing Promise is returned unchanged; any other object, including null, is wrapped in
     * an already resolved promise through an unchecked cast.
     */
    @Deprecated
    public static <F> Promise<F> when(Object promiseOrValue) {
        if (promiseOrValue instanceof Promise)
            return (Promise<F>) promiseOrValue;

        final Deferred<F> deferred = new DeferredImpl<F>();
        deferred.resolve((F) promiseOrValue);
        return deferred.promise();
    }


    /**
     * A null or empty list resolves at once to an empty list. Otherwise each result is stored at
     * its input index, so output order matches input order whatever the completion order; e.g.
     * with three promises, the third one to resolve raises counter to 3 and resolves the list.
     */
    public static <F> Promise<List<F>> all(List<Promise<F>> promises) {
        if (Objects.isNullOrEmpty(promises))
            return of(Collections.<F>emptyList());

        final Holder<Integer> counter = Holder.of(0);
        final Deferred<List<F>> deferred = new DeferredImpl<List<F>>();

        // Pre-filled with nulls so values.set(index, ...) works for any index before the earlier
        // results arrive.
        @SuppressWarnings("unchecked") final List<F> values = ListUtils.newFilledList(promises.size(), (F) null);

        Sequence.of(promises).each(new BiConsumer<Promise<F>, Integer>() {
            @Override
            public void consume(Promise<F> promise, final Integer index) {
                promise.doOnResolve(new Consumer<F>() {
                    @Override
                    public void consume(F result) {
                        values.set(index, result);

                        // After the aggregate has been rejected, later successes are ignored,
                        // because resolving a settled DeferredImpl throws.
                        if (deferred.getState() == Deferred.State.PENDING){
                            counter.value++;
                            if (promises.size() == counter.value)
                                deferred.resolve(values);
                        }
                    }
                }).doOnReject(new Consumer<Throwable>() {
                    @Override
                    public void consume(@Nullable Throwable error) {
                        // Only the first rejection is passed on; a second reject on the settled
                        // deferred would throw in complete.
                        if (deferred.getState() == Deferred.State.PENDING)
                            deferred.reject(error);
                    }
                });
            }
        });

        return deferred.promise();
    }

    public static <T> Promise<T> reject(Throwable e) {
        Deferred<T> deferred = new DeferredImpl<T>();
        deferred.reject(e);
        return deferred.promise();
    }

    public static <T> Promise<T> reject(String warningMessage) {
        Deferred<T> deferred = new DeferredImpl<T>();
        deferred.reject(warningMessage);
        return deferred.promise();
    }

    /**
     * Receives both resolved values and produces the combined result.
     */
    public interface CombineCallback<F, S, R> {
        R on(F f, S s);
    }


    /**
     * Each input writes its value into a slot of vals as a side effect and is reduced to
     * Promise<Void>. all waits for both, then the callback reads the slots, so a rejection of
     * either input rejects the result without calling the callback.
     */
    public static <F, S, R> Promise<R> combine(final Promise<F> firstPromise, final Promise<S> secondPromise, final CombineCallback<F, S, R> callback) {
        final Object[] vals = new Object[2];
        List<Promise<Void>> safePromises = Arrays.asList(
                firstPromise.doOnResolve(new Consumer<F>() {
                    public void consume(@Nullable F value) {
                        vals[0] = value;
                    }
                }).castToVoidPromise(),

                secondPromise.doOnResolve(new Consumer<S>() {
                    public void consume(@Nullable S value) {
                        vals[1] = value;
                    }
                }).castToVoidPromise()
        );
        return Promises.all(safePromises)

                .map(new Function<List<Void>, R>() {
                    public R apply(@Nullable List<Void> input) {
                        return callback.on((F) vals[0], (S) vals[1]);
                    }
                });
    }

    /**
     * Works only on settled promises, because then both consumers run synchronously while being
     * registered. doOnReject captures an error, which is rethrown wrapped in a RuntimeException;
     * otherwise doOnResolve copies the result out.
     */
    public static <T> T get(final Promise<T> promise) {
        final Holder<T> result = Holder.empty();
        final Holder<Throwable> error = Holder.empty();

        if (promise.isDone()) {
            promise.doOnReject(new Consumer<Throwable>() {
                @Override
                public void consume(@Nullable Throwable e) {
                    error.value = e;
                }
            });

            if (error.hasValue())
                throw new RuntimeException(error.value);

            promise.doOnResolve(new Consumer<T>() {
                @Override
                public void consume(@Nullable T value) {
                    result.value = value;
                }
            });

            return result.value;
        } else
            throw new IllegalArgumentException("Promise should be in done state");
    }

    /**
     * Creates a {@link Promise} by consumer, which resolves/rejects its deferred,
     * when consumer is done. If an exception is thrown while consumer, and deferred is still {@link Deferred.State}.PENDING,
     * then deferred will be rejected with corresponding exception. If deferred has been already
     * resolved, then exception won't be rethrown.
     * It means, this consumer should resolve promise or reject later without further help from outside
     * or never reject (just throw exception).
     *
     * @param consumer consumer that takes a proxy Deferred, so that it can be resolved later.
     */
    public static <T> Promise<T> create(Consumer<Deferred<T>> consumer) {
        // An exception thrown after the consumer has already settled the deferred is logged rather
        // than rejected, since a second completion would throw IllegalStateException.
        final DeferredImpl<T> deferred = new DeferredImpl<T>();
        try {
            consumer.consume(deferred);
        } catch (Throwable e) {
            if (deferred.getState() == Deferred.State.PENDING)
                deferred.reject(e);
            else {
                LogService.LogServiceHolder.LOG_SERVICE.error("Promise creator threw an error after resolving/rejecting the promise", e);
            }
        }
        return deferred.promise();
    }

    /**
     * Runs the executor synchronously. If it throws, the result is a rejected promise; otherwise
     * it is a promise already resolved with null.
     */
    public static <T> Promise<T> create(Executor executor) {
        try {
            executor.execute();
        } catch (Throwable e) {
            return reject(e);
        }
        return Promises.<T>of();
    }

    /**
     * Returns a promise that is already resolved with value; null is allowed.
     */
    public static <T> Promise<T> of(T value) {
        Deferred<T> deferred = new DeferredImpl<T>();
        deferred.resolve(value);
        return deferred.promise();
    }

    public static <T> Promise<T> of() {
        return of(null);
    }

    public static Promise<Void> voidPromise() {
        return Promises.of();
    }
}
