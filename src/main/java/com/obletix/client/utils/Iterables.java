package com.obletix.client.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers to read the ends of an iterable.
 */
public final class Iterables {

    private Iterables() {
    }

    /**
     * The first element, empty when there is none.
     */
    public static <T> Maybe<T> getFirst(Iterable<T> iterable) {
        if (iterable == null) {
            return Maybe.empty();
        }
        Iterator<T> iterator = iterable.iterator();
        // A null first element gives empty, the same as an empty or null iterable.
        return iterator.hasNext() ? Maybe.ofNullable(iterator.next()) : Maybe.<T>empty();
    }

    /**
     * The last element, null when the list is empty.
     */
    public static <T> T getLast(List<T> list) {
        // A null list also gives null, as does a stored null last element.
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * The last element; throws a NoSuchElementException when the list is empty.
     */
    public static <T> T getLastOrThrow(List<T> list) {
        // A null list throws NoSuchElementException too, not NullPointerException.
        if (list == null || list.isEmpty()) {
            throw new NoSuchElementException("The list is empty");
        }
        return list.get(list.size() - 1);
    }
}
