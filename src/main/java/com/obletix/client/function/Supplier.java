package com.obletix.client.function;

/**
 * Gives a value on each call.
 */
public interface Supplier<T> {
    /**
     * Each call may return a new value or the same one.
     */
    T get();
}
