/*
 * Collection helpers built around a list whose contains check uses a pluggable equality function.
 * diff and intersect sort the elements of two collections into left only, right only and both.
 * CollectionPatchConfiguration gathers add, remove and update lists that refuse duplicates under
 * that same equality. If no function is given, Objects.equals is used.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
    public static <T> CollectionDiff<T> diff(Collection<T> left, Collection<T> right) {
        return new CollectionDiff<T>(left, right, CollectionUtils.<T>objectEquals());
    }

    public static <T> CollectionDiff<T> diff(List<T> left, List<T> right) {
        return new CollectionDiff<T>(left, right, CollectionUtils.<T>objectEquals());
    }

    public static <T> CollectionDiff<T> diff(Collection<T> left, Collection<T> right, EqualityFunction<T> equalityFunction) {
        return new CollectionDiff<T>(left, right, equalityFunction);
    }

    public static <T> CollectionDiff<T> diff(List<T> left, List<T> right, EqualityFunction<T> equalityFunction) {
        return new CollectionDiff<T>(left, right, equalityFunction);
    }

    @SafeVarargs
    public static <T> Maybe<Collection<T>> firstNonEmpty(Collection<T>... lists) {
        for (Collection<T> list : lists) {
            if (!Objects.isNullOrEmpty(list)) return Maybe.of(list);
        }
        return Maybe.empty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <T> Set<T> intersect(List<T> left, List<T> right) {
        // The set holds the elements of left that have a match in right, so with a custom equality
        // the right-hand copies are not included.
        return new CollectionDiff<T>(left, right, CollectionUtils.<T>objectEquals()).inBoth;
    }

    /**
     * Keeps three lists of pending changes, each checking for duplicates with the same equality
     * function.
     */
    public static class CollectionPatchConfiguration<T> {
        public final SpecialEqualsList<T> toBeAdded;
        public final SpecialEqualsList<T> toBeRemoved;
        public final SpecialEqualsList<T> toBeUpdated;

        public CollectionPatchConfiguration() {
            this(CollectionUtils.<T>objectEquals());
        }

        public CollectionPatchConfiguration(EqualityFunction<T> equalityFunction) {
            toBeAdded = new SpecialEqualsList<T>(equalityFunction);
            toBeRemoved = new SpecialEqualsList<T>(equalityFunction);
            toBeUpdated = new SpecialEqualsList<T>(equalityFunction);
        }

        /**
         * @param newElement the new element
         * @return whether the element was added
         */
        public boolean addInToBeAdded(T newElement) {
            return addIfNotPresent(toBeAdded, newElement);
        }

        /**
         * @param newElement the new element
         * @return whether newElement was added into the list
         */
        public boolean addInToBeRemoved(T newElement) {
            return addIfNotPresent(toBeRemoved, newElement);
        }

        /**
         * @param newElement the new element
         * @return whether newElement was added into the list
         */
        public boolean addInToBeUpdated(T newElement) {
            return addIfNotPresent(toBeUpdated, newElement);
        }

        private boolean addIfNotPresent(SpecialEqualsList<T> list, T newElement) {
            // contains goes through the overridden indexOf, so a duplicate is found under the
            // equality function; the short circuit means add runs only when nothing matches, and
            // the result is false for a duplicate.
            return !list.contains(newElement) && list.add(newElement);
        }
    }

    /**
     * Sorts the elements of two collections into three ordered sets, for example left [a, b] and
     * right [b, c] give onlyInLeft {a}, inBoth {b} and onlyInRight {c}.
     */
    public static class CollectionDiff<T> {
        /**
         * LinkedHashSet keeps first-seen order but removes duplicates by equals and hashCode, not
         * by the equality function.
         */
        public final Set<T> onlyInLeft = new LinkedHashSet<T>();
        public final Set<T> onlyInRight = new LinkedHashSet<T>();
        public final Set<T> inBoth = new LinkedHashSet<T>();

        private CollectionDiff(Collection<T> left, Collection<T> right, EqualityFunction<T> equalityFunction) {
            // A null input collection gives no copy, so the empty fallback is chosen.
            final SpecialEqualsList<T> failSafeLeft = Objects.firstNonNull(left == null ? null : new SpecialEqualsList<T>(left, equalityFunction), new SpecialEqualsList<T>(equalityFunction));
            final SpecialEqualsList<T> failSafeRight = Objects.firstNonNull(right == null ? null : new SpecialEqualsList<T>(right, equalityFunction), new SpecialEqualsList<T>(equalityFunction));
            // Each left element lands in exactly one of inBoth and onlyInLeft, depending on
            // whether right holds a match.
            for (T element : failSafeLeft) {
                if (failSafeRight.contains(element)) inBoth.add(element);
                else onlyInLeft.add(element);
            }
            // Right elements are checked against the whole of left, so a right element that
            // matches a left element under the equality function is left out even when the two are
            // different objects.
            onlyInRight.addAll(Sequence.of(failSafeRight).filter(new Predicate<T>() {
                @Override
                public boolean test(T rightElement) {
                    return !failSafeLeft.contains(rightElement);
                }
            }).toList());
        }

        public boolean hasNoDiff() {
            return onlyInLeft.isEmpty() && onlyInRight.isEmpty();
        }

        /**
         * Elements found in both collections do not count as a difference.
         */
        public boolean hasDiff() {
            return !onlyInLeft.isEmpty() || !onlyInRight.isEmpty();
        }
    }

    /**
     * Extending Serializable lets objects that hold an equality function be serialized.
     */
    public interface EqualityFunction<T> extends Serializable {
        boolean equals(T left, T right);
    }

    private static <T> EqualityFunction<T> objectEquals() {
        return new EqualityFunction<T>() {
            @Override
            public boolean equals(T left, T right) {
                return Objects.equals(left, right);
            }
        };
    }

    /**
     * An ArrayList whose indexOf, and so the contains checks used above, compares elements with
     * the given equality function rather than equals.
     */
    private static class SpecialEqualsList<T> extends ArrayList<T> {
        EqualityFunction<T> equalityFunction;

        SpecialEqualsList(Collection<? extends T> c, EqualityFunction<T> equalityFunction) {
            super(c);
            this.equalityFunction = equalityFunction;
        }

        SpecialEqualsList(EqualityFunction<T> equalityFunction) {
            this.equalityFunction = equalityFunction;
        }

        private SpecialEqualsList() {
        }

        @Override
        public int indexOf(Object o) {
            // A null argument matches only a null element, and the equality function is never
            // called for it.
            if (o == null) {
                for (int i = 0; i < size(); i++)
                    if (get(i) == null)
                        return i;
            } else {
                for (int i = 0; i < size(); i++) {
                    @SuppressWarnings("unchecked") T left = (T) o;
                    // The argument being searched for is passed as the left value and each stored
                    // element as the right value, so the function may receive a null on the right.
                    if (equalityFunction.equals(left, get(i)))
                        return i;
                }
            }
            // A result of -1 means no element matched.
            return -1;
        }
    }
}
