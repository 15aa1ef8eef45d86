/*
 * Fluent builder that fills one set and returns that same set from build. The set is a HashSet by
 * default, or whatever the given supplier returns.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Supplier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SetBuilder<T> {

    private final Set<T> local;

    private SetBuilder(Supplier<Set<T>> constructor) {
        local = constructor.get();
    }

    public static <T> SetBuilder<T> builder() {
        return new SetBuilder<>(new Supplier<Set<T>>() {
            @Override
            public Set<T> get() {
                return new HashSet<>();
            }
        });
    }

    /**
     * The supplier is called exactly once, in the constructor.
     */
    public static <T> SetBuilder<T> builder(Supplier<Set<T>> constructor) {
        return new SetBuilder<T>(constructor);
    }

    public SetBuilder<T> add(T value) {
        local.add(value);
        return this;
    }

    public SetBuilder<T> addAll(Collection<? extends T> list) {
        local.addAll(list);
        return this;
    }

    public SetBuilder<T> addAll(T[] additionalFields) {
        return addAll(Arrays.asList(additionalFields));
    }

    /**
     * Returns the live set, not a copy, so later add calls on this builder still change it.
     */
    public Set<T> build() {
        return local;
    }
}
