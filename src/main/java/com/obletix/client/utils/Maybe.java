/*
 * Holds an optional value in which null means absent. Factories decide how null is treated:
 * ofNullable and empty give an absent instance, of rejects null, and ofThrowable turns any
 * Throwable into an absent result. map and flatMap chain calls, skipping the function when absent
 * and collapsing null results to absent. get fails on absent while value and orElse do not.
 */
package com.obletix.client.utils;

import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.function.Supplier;

import java.io.Serializable;

public class Maybe<T> implements Serializable {
    /**
     * Final, so an instance never switches between present and absent.
     */
    final T value;

    protected Maybe(T value) {
        this.value = value;
    }

    /**
     * Gives an absent instance, the same as empty().
     */
    public Maybe() {
        value = null;
    }

    public <R> Maybe<R> get(Function<T, R> getter) {
        return of(isPresent() ? getter.apply(get()) : null);
    }

    /**
     * Construct Maybe with a null value
     */
    public static <R> Maybe<R> empty() {
        // A new instance per call, so test absence with isAbsent rather than by identity.
        return new Maybe<>(null);
    }

    public static <R> Maybe<R> ofNullable(R r) {
        if (r == null) {
            return empty();
        }
        return new Maybe<>(r);
    }

    /**
     * Catches every Throwable, Errors included; a null supplied value also gives an absent result.
     */
    public static <R> Maybe<R> ofThrowable(Supplier<R> supplier) {
        try {
            return new Maybe<R>(supplier.get());
        } catch (Throwable e) {
            return empty();
        }
    }

    public static <T, R> Maybe<R> ofThrowable(Function<T, R> f, T input) {
        try {
            return new Maybe<R>(f.apply(input));
        } catch (Throwable e) {
            return empty();
        }
    }

    public static <T, U, R> Maybe<R> ofThrowable(BiFunction<T, U, R> f, T input1, U input2) {
        try {
            return new Maybe<R>(f.apply(input1, input2));
        } catch (Throwable e) {
            return empty();
        }
    }

    public static <R> Maybe<R> of(R r) {
        // Unlike ofNullable, null is passed to Objects.requireNonNull instead of giving an absent
        // instance.
        return new Maybe<>(Objects.requireNonNull(r));
    }

    /**
     * Example: a present "ab" mapped to its length gives a present 2; a mapper returning null
     * gives an absent result.
     */
    public <R> Maybe<R> map(Function<T, R> mapper) {
        if (value == null) {
            return empty();
        }
        R mapped = mapper.apply(value);
        if (mapped == null) {
            return empty();
        }
        return new Maybe<>(mapped);
    }

    /**
     * The mapper's own Maybe is returned unchanged; a null Maybe from the mapper is treated as
     * absent.
     */
    public <R> Maybe<R> flatMap(Function<T, Maybe<R>> mapper) {
        Maybe<R> mapped;

        if (value == null) {
            return empty();
        }
        mapped = mapper.apply(value);
        if (mapped == null) {
            return empty();
        }
        return mapped;
    }

    /**
     * Unlike value(), which returns null when absent, this passes an absent value to
     * Objects.requireNonNull.
     */
    public T get() throws NullPointerException {
        Objects.requireNonNull(value);
        return value;
    }

    public T value() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isAbsent() {
        return value == null;
    }

    public T orElse(T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public Maybe<T> filter(Predicate<T> predicate) {
        Objects.requireNonNull(predicate);
        // An absent instance is returned as it is without calling the predicate; a present one
        // that fails the test becomes absent.
        if (isAbsent() || predicate.test(value)) {
            return this;
        }
        return empty();
    }

    /**
     * Returns this so calls can be chained.
     */
    public Maybe<T> ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.consume(value);
        }
        return this;
    }

    @Override
    public String toString() {
        return value == null ? "Nothing" : "Just " + String.valueOf(value);
    }
}
