package com.obletix.client.function;

/**
 * Tells whether a value matches.
 */
public interface Predicate<T> {
    /**
     * Used by Sequence.filter in the repositories; true means the value matches.
     */
    boolean test(T t);
}
