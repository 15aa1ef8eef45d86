package com.obletix.client.function;

/**
 * Maps two values to a result.
 */
public interface BiFunction<A, B, R> {
    /**
     * Combines both arguments into one result; nulls are not excluded here.
     */
    R apply(A a, B b);
}
