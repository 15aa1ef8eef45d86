/*
 * Collects values through chained add and addAll calls into one list.
 */
package com.obletix.client.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A builder class to build a list more easily
 */
public class ListBuilder<T> {
    private final List<T> local = new ArrayList<>();

    private ListBuilder() {}

    public static <T> ListBuilder<T> builder() { return new ListBuilder<>(); }

    public ListBuilder<T> add(T value) {
        this.local.add(value);
        return this;
    }

    public ListBuilder<T> addAll(Collection<? extends T> list) {
        this.local.addAll(list);
        return this;
    }

    public List<T> build() {
        // The internal list itself is returned, not a copy, so later add calls on the same builder
        // also change a list that was already built.
        return this.local;
    }
}
