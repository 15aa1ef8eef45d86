/*
 * Wraps any Iterable in a chainable sequence. filter, omit, map and flatMap return new sequences
 * whose iterator() lazily reads the previous sequence's iterator(). The reading methods (count,
 * toList, find, reduce and the rest) walk this.iterator() from the start each time they are
 * called. Nothing is cached, so every reading call re-runs all chained predicates and mappers, and
 * a source that can be iterated only once gives its elements to the first reader alone. reverse,
 * takeLeft, dropLeft and removeDuplicates instead copy into a list at once and wrap that.
 */
package com.obletix.client.utils;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sequence<T> implements Iterable<T> {

    /**
     * Source read by the default iterator(); the subclasses made by map, flatMap, filter and omit
     * override iterator() and never read their own copy of it.
     */
    protected final Iterable<T> baseIterable;

    private Sequence(Iterable<T> baseIterable) {
        // A null source is rejected here; the public factories go through ofNullable, which swaps
        // null for an empty list first.
        this.baseIterable = java.util.Objects.requireNonNull(baseIterable);
    }

    /**
     * A null iterable gives an empty sequence rather than an exception.
     */
    public static <R> Sequence<R> of(Iterable<R> iterable) {
        return ofNullable(iterable);
    }

    public static <K, V> Sequence<Map.Entry<K, V>> of(Map<K, V> map) {
        return of(map.entrySet());
    }

    /**
     * Arrays.asList gives a view backed by the array, so later writes to the array show up in
     * later reads of the sequence.
     */
    public static <R> Sequence<R> ofArray(R[] array) {
        return ofNullable(Arrays.asList(array));
    }

    @SafeVarargs
    public static <R> Sequence<R> of(R... iterable) {
        return ofNullable(Arrays.asList(iterable));
    }

    private static <R> Sequence<R> ofNullable(@Nullable Iterable<R> iterable) {
        return new Sequence<>(iterable != null ? iterable : Collections.<R>emptyList());
    }

    /**
     * Lazy: the mapper runs once per element each time the result is iterated, not when map is
     * called.
     */
    public <R> Sequence<R> map(final Function<T, R> mapper) {
        // The empty list is passed only to satisfy the non-null constructor check; iteration goes
        // through the outer instance's iterator(), so a filtered or mapped source is honoured.
        return new Sequence<R>(Collections.<R>emptyList()) {
            @Override
            public Iterator<R> iterator() {
                final Iterator<T> iterator = Sequence.this.iterator();
                return new Iterator<R>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public R next() {
                        return mapper.apply(iterator.next());
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("remove is not supported");
                    }
                };
            }
        };
    }

    /**
     * Lazy like map; each source element's iterables are expanded only while a reader iterates.
     */
    public <R> Sequence<R> flatMap(final Function<T, Iterable<R>> mapper) {
        return new Sequence<R>(Collections.<R>emptyList()) {
            @Override
            public Iterator<R> iterator() {
                return new FlatteningIterator<>(Sequence.this.iterator(), mapper);
            }
        };
    }

    /**
     * Positions count elements of this sequence after any filtering. For example, filtering "b"
     * out of a,b,c gives (a,0) and (c,1).
     */
    public void each(BiConsumer<T, Integer> consumer) {
        int i = 0;
        for (final T t : this) {
            consumer.consume(t, i++);
        }
    }

    /**
     * Uses a HashMap, so group order is not kept, while each group's list keeps encounter order; a
     * null key is allowed.
     */
    public <K> Map<K, List<T>> groupBy(Function<T, K> keyProvider) {
        Map<K, List<T>> groupedMap = new HashMap<>();
        for (T t : this) {
            K key = keyProvider.apply(t);
            List<T> value = groupedMap.get(key);
            if (value == null) {
                value = new ArrayList<>();
                groupedMap.put(key, value);
            }
            value.add(t);
        }
        return groupedMap;
    }

    /**
     * Counts every match with a full pass instead of stopping at the first; has stops early.
     */
    public boolean some(Predicate<T> predicate) {
        return filter(predicate).count() > 0;
    }

    /**
     * Objects.equals makes a null value match null elements.
     */
    public boolean someEqual(final T valueToCheck) {
        return some(new Predicate<T>() {
            @Override
            public boolean test(T element) {
                return java.util.Objects.equals(valueToCheck, element);
            }
        });
    }

    public boolean has(final T expectedValue) {
        return fastReturn(new Predicate<T>() {
            @Override
            public boolean test(T actualValue) {
                return java.util.Objects.equals(actualValue, expectedValue);
            }
        });
    }

    /**
     * Reads this sequence, filtered or mapped as it is, and stops at the first match.
     */
    private boolean fastReturn(Predicate<T> returnOn) {
        for (T element : this) {
            if (returnOn.test(element)) {
                return true;
            }
        }
        return false;
    }

    public boolean none(Predicate<T> predicate) {
        return !some(predicate);
    }

    /**
     * True when at least one element exists, found by counting them all.
     */
    public boolean some() {
        return count() > 0;
    }

    /**
     * Compares the number of matches with the total, so it takes two full passes. It is true for
     * an empty sequence, since 0 == 0.
     */
    public boolean all(Predicate<T> predicate) {
        return filter(predicate).count() == count();
    }

    /**
     * Each call builds a new, mutable ArrayList.
     */
    public List<T> toList() {
        return toArrayList();
    }

    public ArrayList<T> toArrayList() {
        ArrayList<T> arrayList = new ArrayList<>();
        for (T t : this) {
            arrayList.add(t);
        }
        return arrayList;
    }

    /**
     * Elements equal by equals/hashCode collapse into one, and order is not kept.
     */
    public Set<T> toSet() {
        Set<T> set = new HashSet<>();
        for (T t : this) {
            set.add(t);
        }
        return set;
    }

    public int count() {
        int count = 0;
        for (T ignored : this) {
            count++;
        }
        return count;
    }

    /**
     * Reads at most one element from a fresh iterator.
     */
    public Maybe<T> first() {
        Iterator<T> iterator = iterator();
        if (iterator.hasNext()) {
            return Maybe.ofNullable(iterator.next());
        }
        return Maybe.empty();
    }

    /**
     * Copies the whole sequence into a reversed list just to take its head.
     */
    public Maybe<T> last() {
        return this.reverse().first();
    }

    /**
     * Both functions run once per element; a later element with an equal key overwrites the
     * earlier entry.
     */
    public <K, V> Map<K, V> toMap(Function<T, K> key, Function<T, V> value) {
        Map<K, V> returnValue = new HashMap<>();
        for (T t : this) {
            returnValue.put(key.apply(t), value.apply(t));
        }
        return returnValue;
    }

    /**
     * Elements are first collapsed through toSet, so keyGetter runs once per distinct element;
     * every key maps to its own new empty list.
     */
    public <K, V> Map<K, List<V>> toEmptyMultiValueMap(Function<T, K> keyGetter) {
        Map<K, List<V>> resultMap = new HashMap<>();
        for (T t : toSet()) {
            K key = keyGetter.apply(t);
            resultMap.put(key, new ArrayList<V>());
        }
        return resultMap;
    }

    /**
     * Values are appended per key in encounter order. For example, keying "a","bb","c" by length
     * gives {1:[a,c], 2:[bb]}.
     */
    public <K, V> Map<K, List<V>> toMultiValueMap(Function<T, K> keyGetter, Function<T, V> valueGetter) {
        Map<K, List<V>> resultMap = new HashMap<>();
        for (T t : this) {
            K key = keyGetter.apply(t);
            V value = valueGetter.apply(t);

            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new ArrayList<V>());
            }

            resultMap.get(key).add(value);
        }
        return resultMap;
    }

    /**
     * Returns a fresh iterator over the source on every call, which is what lets reading methods
     * repeat.
     */
    @Override
    public Iterator<T> iterator() {
        return baseIterable.iterator();
    }

    /**
     * Keeps the elements the predicate rejects. this is passed to the constructor only to pass its
     * non-null check; the override reads originalSequence's iterator, so earlier filters and maps
     * still apply.
     */
    public Sequence<T> omit(final Predicate<T> predicate) {
        final Sequence<T> originalSequence = this;
        return new Sequence<T>(this) {
            @Override
            public Iterator<T> iterator() {
                return new FilteringIterator<>(predicate, originalSequence.iterator(), FilteringOption.INVERTED);
            }
        };
    }

    /**
     * Lazy: the predicate runs only while a reader iterates, once per element per read.
     */
    public Sequence<T> filter(final Predicate<T> predicate) {
        final Sequence<T> originalSequence = this;
        return new Sequence<T>(this) {
            @Override
            public Iterator<T> iterator() {
                return new FilteringIterator<>(predicate, originalSequence.iterator(), FilteringOption.NON_INVERTED);
            }
        };
    }

    public Maybe<T> find(Predicate<T> predicate) {
        for (T element : this) {
            if (predicate.test(element)) {
                return Maybe.ofNullable(element);
            }
        }
        return Maybe.empty();
    }

    /**
     * Returns the position within this (possibly filtered) sequence, or -1 when nothing matches.
     */
    public int indexOf(Predicate<T> predicate) {
        int i = 0;
        for (T t : this) {
            if (predicate.test(t)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public Sequence<T> omitNulls() {
        return filter(new Predicate<T>() {
            @Override
            public boolean test(T item) {
                return item != null;
            }
        });
    }

    public Sequence<T> omitNonNulls() {
        return filter(new Predicate<T>() {
            @Override
            public boolean test(T item) {
                return item == null;
            }
        });
    }

    <R> Sequence<R> filterType(final Class<R> expectedType) {

        // Matches the exact runtime class via getClass() ==, so subclass instances and nulls never
        // pass; that check is what backs the unchecked cast below.
        return filter(new Predicate<T>() {
            @Override
            public boolean test(T value) {
                return value != null && value.getClass() == expectedType;
            }
        })
                .map(new Function<T, R>() {
                    @SuppressWarnings("unchecked")
                    @Override public R apply(T input) {
                        return (R) input;
                    }
                });
    }

    /**
     * An empty sequence returns the seed unchanged. Summing 1,2,3 from seed 0 gives ((0+1)+2)+3 =
     * 6.
     */
    public <R> R reduce(BiFunction<R, T, R> reducer, R seed) {
        R nextSeed = seed;
        for (T t : this) {
            nextSeed = reducer.apply(nextSeed, t);
        }
        return nextSeed;
    }

    /**
     * Eager copy that keeps the first of equal elements, so the result can be iterated more than
     * once.
     */
    public Sequence<T> removeDuplicates() {
        // The predicate captures this set and grows it as elements pass, so the filtered view must
        // be read exactly once; toList does that right away.
        final Set<T> uniqueElements = new LinkedHashSet<>();
        return Sequence.ofNullable(filter(new Predicate<T>() {
            @Override
            public boolean test(T element) {
                return uniqueElements.add(element);
            }
        }).toList());
    }

    /**
     * Both halves are lazy views over this sequence, and each runs the predicate on its own reads.
     */
    public SequenceTuple<T> splitOnPredicate(Predicate<T> predicate) {
        return new SequenceTuple<>(filter(predicate), omit(predicate));
    }

    /**
     * addFirst builds the reversed list in one pass: a,b,c becomes c,b,a.
     */
    public Sequence<T> reverse() {
        LinkedList<T> reversed = new LinkedList<>();
        for (T element : this) {
            reversed.addFirst(element);
        }
        return Sequence.ofNullable(reversed);
    }

    /**
     * Keeps the first maxIndex elements; maxIndex is a count, not an index. takeLeft(2) of a,b,c
     * gives a,b, and 0 gives empty. each still walks the whole sequence.
     */
    public Sequence<T> takeLeft(final int maxIndex) {
        final boolean isNegative = maxIndex < 0;
        if (isNegative) {
            throw new IllegalArgumentException("Expected positive integer");
        }
        final ArrayList<T> newIterable = new ArrayList<>();
        each(new BiConsumer<T, Integer>() {
            @Override
            public void consume(T element, Integer index) {
                if (newIterable.size() < maxIndex) {
                    newIterable.add(element);
                }
            }
        });
        return Sequence.ofNullable(newIterable);
    }

    /**
     * Takes from the reversed copy, so the result stays reversed: takeRight(2) of a,b,c gives c,b.
     */
    public Sequence<T> takeRight(final int maxIndex) {
        final boolean isNegative = maxIndex < 0;
        if (isNegative) {
            throw new IllegalArgumentException("Expected positive integer");
        }
        return reverse().takeLeft(maxIndex);
    }

    /**
     * Skips the first beginningIndex positions: dropLeft(1) of a,b,c gives b,c, and a value beyond
     * the size gives empty.
     */
    public Sequence<T> dropLeft(final int beginningIndex) {
        final boolean isNegative = beginningIndex < 0;
        if (isNegative) {
            throw new IllegalArgumentException("Expected positive integer");
        }
        final ArrayList<T> newIterable = new ArrayList<>();
        each(new BiConsumer<T, Integer>() {
            @Override
            public void consume(T element, Integer index) {
                if (index >= beginningIndex) {
                    newIterable.add(element);
                }
            }
        });
        return Sequence.ofNullable(newIterable);
    }

    /**
     * Drops from the reversed copy and keeps it reversed: dropRight(1) of a,b,c gives b,a.
     */
    public Sequence<T> dropRight(final int beginningIndex) {
        final boolean isNegative = beginningIndex < 0;
        if (isNegative) {
            throw new IllegalArgumentException("Expected positive integer");
        }
        return reverse().dropLeft(beginningIndex);
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    /**
     * Chains the iterables that flatFunction returns for each source element into one stream of
     * elements.
     */
    protected static class FlatteningIterator<R, T> implements Iterator<R> {

        final Iterator<T> sourceIterable;
        final Function<T, Iterable<R>> flatFunction;

        /**
         * The inner iterator being drained; null until the first non-null iterable is obtained.
         */
        Iterator<R> currentIterator;

        public FlatteningIterator(Iterator<T> sourceIterable, Function<T, Iterable<R>> flatFunction) {
            this.sourceIterable = sourceIterable;
            this.flatFunction = flatFunction;
        }

        /**
         * Pulls source elements until currentIterator has an element or the source runs out. Null
         * results and empty iterables are skipped, so sources mapping to [], null, [x] yield just
         * x.
         */
        private void trySetupNextIterator() {
            while ((currentIterator == null || !currentIterator.hasNext()) && sourceIterable.hasNext()) {
                Iterable<R> result = flatFunction.apply(sourceIterable.next());
                if (result == null) {
                    continue;
                }
                currentIterator = result.iterator();
                if (currentIterator.hasNext()) {
                    return;
                }
            }
        }

        @Override
        public boolean hasNext() {
            trySetupNextIterator();
            return currentIterator != null && currentIterator.hasNext();
        }

        /**
         * If no non-null iterable was ever produced, currentIterator is still null and this throws
         * IllegalStateException. Otherwise, past the end, the exhausted inner iterator's own
         * next() decides what happens.
         */
        @Override
        public R next() {
            trySetupNextIterator();
            if (currentIterator == null) {
                throw new IllegalStateException();
            }
            return currentIterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private enum FilteringOption {
        INVERTED, NON_INVERTED
    }

    /**
     * Looks one element ahead: ensureNextValue pulls from baseIterator until a passing element is
     * buffered, so hasNext already consumes rejected base elements.
     */
    private static class FilteringIterator<T> implements Iterator<T> {
        final Predicate<T> filter;
        final Iterator<T> baseIterator;
        private final boolean invertFilter;
        T nextValue;
        /**
         * Tracked apart from nextValue so that a null element that passes is still returned.
         */
        boolean hasNextValue = false;

        FilteringIterator(Predicate<T> filter, Iterator<T> baseIterator, FilteringOption filteringOption) {
            this.filter = filter;
            this.baseIterator = baseIterator;
            invertFilter = (filteringOption == FilteringOption.INVERTED);
        }

        boolean shouldReturnNextValue(T nextValue) {
            if (invertFilter) {
                return !filter.test(nextValue);
            }
            return filter.test(nextValue);
        }

        void ensureNextValue() {
            T next;
            // Does nothing while a value is buffered, so repeated hasNext calls don't advance the
            // base iterator.
            while (!hasNextValue && baseIterator.hasNext()) {
                next = baseIterator.next();
                if (shouldReturnNextValue(next)) {
                    nextValue = next;
                    hasNextValue = true;
                    break;
                }
            }
        }

        @Override
        public boolean hasNext() {
            ensureNextValue();
            return hasNextValue;
        }

        @Override
        public T next() {
            ensureNextValue();
            if (!hasNextValue) {
                throw new IllegalStateException("Iterator is over");
            }
            T valueToReturn = nextValue;
            // Clears the buffer so the next call fetches a fresh element.
            nextValue = null;
            hasNextValue = false;
            return valueToReturn;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
