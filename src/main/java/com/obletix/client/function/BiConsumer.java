package com.obletix.client.function;

/**
 * Takes two values and returns nothing.
 */
public interface BiConsumer<A, B> {
    /**
     * Acts on both values for side effects; nothing is returned.
     */
    void consume(A a, B b);
}
