/*
 * Offers null-guarded access, condition-driven execution and no-op defaults, written as anonymous
 * instances of the project's own function interfaces rather than lambdas. The one-callback
 * overloads delegate to the two-callback ones, passing a fresh no-op as the missing branch. For
 * example, doIfNotNull turns its null test into a doIf call whose success branch hands the object
 * to the consumer. Nothing is kept between calls.
 */
package com.obletix.client.utils;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Executor;
import com.obletix.client.function.Function;
import com.obletix.client.function.Supplier;

import java.util.Collection;
import java.util.List;

public class FunctionalUtils {

    public static <R, T> T ifNotNull(R object, Function<R, T> getter) {
        return ifNotNull(object, getter, null);
    }

    public static <R, T> T ifNotNull(R object, Function<R, T> getter, T fallback) {
        // The getter runs only for a non-null object; if the getter itself returns null, that null
        // is returned rather than the fallback.
        return object == null ? fallback :
                getter.apply(object);
    }

    public static <T> Function<T, T> identity() {
        // Each call builds a new anonymous instance, so two results are never the same object.
        return new Function<T, T>() {
            @Override
            public T apply(T input) {
                return input;
            }
        };
    }

    public static <T> void doIfNotNull(final T object, final Consumer<T> successHandler) {
        doIfNotNull(object, successHandler, noopExecutor());
    }

    public static <T> void doIfNotNull(final T object, final Consumer<T> successHandler, final Executor failHandler) {
        // The consumer call is wrapped in an Executor so that the null check reuses doIf; object
        // is final so the anonymous class can capture it.
        doIf(object != null, new Executor() {
            @Override
            public void execute() {
                successHandler.consume(object);
            }
        }, failHandler);
    }

    public static void doIf(boolean condition, final Executor successExecutor) {
        doIf(condition, successExecutor, noopExecutor());
    }

    /**
     * Exactly one executor runs, chosen by condition, and neither may be null.
     */
    public static void doIf(boolean condition, final Executor successExecutor, final Executor failureExecutor) {
        if (condition) {
            successExecutor.execute();
        } else {
            failureExecutor.execute();
        }
    }

    /**
     * The supplier is called only when the condition holds; otherwise the exception object the
     * caller built beforehand is thrown as is.
     */
    public static <T> T doIfOrThrow(boolean condition, final Supplier<T> successExecutor, final RuntimeException fallbackException) {
        if (condition) {
            return successExecutor.get();
        }
        throw fallbackException;
    }

    public static <R, T> BiConsumer<R, T> noopBiConsumer() {
        return new BiConsumer<R, T>() {
            @Override
            public void consume(R first, T second) {
            }
        };
    }

    public static <T> Consumer<T> noopConsumer() {
        return new Consumer<T>() {
            @Override
            public void consume(T input) {
            }
        };
    }

    public static Executor noopExecutor() {
        return new Executor() {
            @Override
            public void execute() {
            }
        };
    }

    /**
     * Only the chosen supplier is called, so the other branch's work never runs.
     */
    public static <T> T returnIf(boolean condition, Supplier<T> successSupplier, Supplier<T> failureSupplier) {
        if (condition) {
            return successSupplier.get();
        }
        return failureSupplier.get();
    }

    /**
     * Example: [a, b, c] gives head a and tail [b, c]; an empty collection gives an empty tail.
     */
    public static <T> Pair<Maybe<T>, List<T>> headAndTail(Collection<T> inputCollection) {
        Maybe<T> head = Iterables.getFirst(inputCollection);
        List<T> tail = Sequence.of(inputCollection).dropLeft(1).toList();
        return new Pair<>(head, tail);
    }

    /**
     * Arguments are checked left to right: firstNotNull(null, null, x) returns x; if every
     * argument is null an IllegalArgumentException is thrown.
     */
    public static <T> T firstNotNull(T first, T... others) {
        if (first != null) {
            return first;
        }
        for (T element : others) {
            if (element != null) {
                return element;
            }
        }
        throw new IllegalArgumentException("One input at least should be non-null");
    }

    /**
     * A null list counts as size 0 instead of failing.
     */
    public static int size(List<?> items) {
        if (items == null) {
            return 0;
        }
        return items.size();
    }
}
