/*
 * Fluent comparison with a given Comparator: does(comparator).evaluate(left).asGreaterThan(right)
 * asks whether compare(left, right) is positive, so natural order with 5 and 3 gives true. The
 * builder holds a single Comparables, so each evaluate call overwrites left on that same shared
 * instance.
 */
package com.obletix.client.utils;

import java.util.Comparator;

public class Comparables<T> {
    Comparator<T> comparator;
    T left;

    private Comparables(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public static <T> ComparablesBuilder<T> does(Comparator<T> comparator) {
        Comparables<T> comparables = new Comparables<>(comparator);
        return new ComparablesBuilder<T>(comparables);
    }

    /**
     * Each query tests only the sign of compare(left, right).
     */
    public boolean asGreaterThan(T right) {
        return comparator.compare(left, right) > 0;
    }

    public boolean asGreaterThanOrEqualTo(T right) {
        return comparator.compare(left, right) >= 0;
    }

    public boolean asLowerThan(T right) {
        return comparator.compare(left, right) < 0;
    }

    public boolean asLowerThanOrEqualTo(T right) {
        return comparator.compare(left, right) <= 0;
    }

    public static class ComparablesBuilder<T> {
        Comparables<T> comparables;

        public ComparablesBuilder(Comparables<T> comparables) {
            this.comparables = comparables;
        }

        public Comparables<T> evaluate(T left) {
            comparables.left = left;
            return comparables;
        }
    }
}
