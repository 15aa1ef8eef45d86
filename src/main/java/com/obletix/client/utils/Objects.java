package com.obletix.client.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe helpers on plain objects.
 */
public final class Objects {

    private Objects() {
    }

    public static boolean equals(Object left, Object right) {
        // The identity check makes two nulls equal and keeps equals from being called on a null
        // left; right may still be null.
        return left == right || (left != null && left.equals(right));
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(String string) {
        // Whitespace is not empty here: " " gives false, unlike firstNonBlank.
        return string == null || string.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Throws a NullPointerException when the value is null.
     */
    public static <T> T requireNonNull(T value) {
        // The exception carries no message; checkNotNull adds one.
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * Throws a NullPointerException with the given message when the value is null.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static <T> T firstNonNull(T first, T second) {
        // With both null the result is null.
        return first != null ? first : second;
    }

    /**
     * The first value that holds more than whitespace, else the second one.
     */
    public static String firstNonBlank(String first, String second) {
        // A blank first returns second even when second is itself blank or null.
        return StringUtils.isBlank(first) ? second : first;
    }
}
