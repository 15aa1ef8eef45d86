package com.obletix.client.function;

/**
 * Maps a value to another.
 */
public interface Function<T, R> {
    /**
     * Used by promise map and flatMap in the repository classes.
     */
    R apply(T t);
}
