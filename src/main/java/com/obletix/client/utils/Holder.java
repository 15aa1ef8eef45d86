package com.obletix.client.utils;

/**
 * A mutable box, so that anonymous classes can hand a value back to their creator.
 */
public class Holder<T> {
    /**
     * Public and mutable, so anyone holding the box can replace the value.
     */
    public T value;

    private Holder(T value) {
        this.value = value;
    }

    public static <T> Holder<T> empty() {
        return new Holder<>(null);
    }

    public static <T> Holder<T> of(T value) {
        return new Holder<>(value);
    }

    /**
     * Only null counts as empty, so Holder.of(null) is empty.
     */
    public boolean isEmpty() {
        return value == null;
    }

    public boolean hasValue() {
        return value != null;
    }
}
