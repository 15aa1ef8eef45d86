package com.obletix.client.function;

/**
 * Takes a value and returns nothing.
 */
public interface Consumer<T> {
    /**
     * Acts on the value for side effects; nothing is returned.
     */
    void consume(T t);
}
