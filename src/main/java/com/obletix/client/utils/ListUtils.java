/*
 * Static list helpers; most build a new list, while add changes and returns the list it was given.
 */
package com.obletix.client.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListUtils {

    public static <C> List<C> reverse(List<C> list) {
        return Sequence.of(list).reverse().toList();
    }

    /**
     * Sorts a copy in natural order, so the input collection stays untouched.
     */
    public static <T extends Comparable<T>> List<T> sort(Collection<T> versions) {
        List<T> orderedVersions = new ArrayList<>(versions);
        Collections.sort(orderedVersions);
        return orderedVersions;
    }

    public static List<Character> split(String inputString) {
        char[] charArray = inputString.toCharArray();
        List<Character> charactersList = new ArrayList<>();
        for (char character : charArray) {
            charactersList.add(character);
        }
        return charactersList;
    }

    @SafeVarargs
    public static <T> List<T> join(List<T>... lists) {
        List<T> joinedLists = new ArrayList<>();
        for (List<T> list : lists) {
            joinedLists.addAll(list);
        }
        return joinedLists;
    }

    /**
     * Returns null for an empty list, so a null result cannot be told apart from a stored null.
     */
    public static <T> T last(List<T> elements) {
        Maybe<T> maybeLast = Sequence.of(elements).last();
        return maybeLast.isPresent() ? maybeLast.get() : null;
    }

    public static <T> T first(Collection<T> elements) {
        Maybe<T> maybeFirst = Sequence.of(elements).first();
        return maybeFirst.isPresent() ? maybeFirst.get() : null;
    }

    /**
     * Every slot holds the same reference; a negative size makes the ArrayList constructor throw.
     */
    public static <T> List<T> newFilledList(int size, T fillWith) {
        List<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(fillWith);
        }
        return result;
    }


    public static <T> List<T> add(List<T> input, int index, T element) {
        // index equal to size is allowed and appends; anything beyond throws.
        if (index < 0 || (index > input.size())) {
            throw new IndexOutOfBoundsException();
        }

        if (index == input.size()) {
            input.add(element);
            return input;
        }

        // Example: [a, b, c] with index 1 and x copies tail [b, c], cuts input to [a], adds x,
        // then re-adds the tail to give [a, x, b, c].
        List<T> endOfList = new ArrayList<>(input.subList(index, input.size()));
        while (input.size() > index) {
            input.remove(index);
        }
        input.add(element);
        input.addAll(endOfList);
        return input;
    }

    @SafeVarargs
    public static <T> List<T> asArrayList(T... items) {
        // Copies into an ArrayList, so unlike Arrays.asList the result can grow and shrink.
        return new ArrayList<>(Arrays.asList(items));
    }
}
