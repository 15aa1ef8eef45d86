package com.obletix.client.utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SequenceTest {

    @Test
    public void mapAndFlatMapIterateTheFilteredSource() {
        Sequence<Integer> odd = Sequence.of(1, 2, 3, 4, 5).filter(value -> value % 2 == 1);

        assertEquals(Arrays.asList("1", "3", "5"), odd.map(String::valueOf).toList());
        assertEquals(Arrays.asList(1, 1, 3, 3, 5, 5), odd.flatMap(value -> Arrays.asList(value, value)).toList());
        assertEquals(Arrays.asList(2, 4), Sequence.of(1, 2, 3, 4, 5).omit(value -> value % 2 == 1).toList());
    }

    @Test
    public void aMappedSequenceIsReadAgainOnEachIteration() {
        List<String> source = new java.util.ArrayList<>(Arrays.asList("a"));
        Sequence<String> upper = Sequence.of(source).map(String::toUpperCase);
        source.add("b");

        assertEquals(Arrays.asList("A", "B"), upper.toList());
        assertEquals(2, upper.count());
        assertEquals("A", upper.first().get());
    }

    @Test
    public void reduceFoldsFromTheSeed() {
        assertEquals(Integer.valueOf(16), Sequence.of(1, 2, 3).reduce((sum, value) -> sum + value, 10));
        assertEquals("seed", Sequence.<String>of((Iterable<String>) null).reduce((text, value) -> text + value, "seed"));
    }

    @Test
    public void theReadersOfAFilteredOrMappedSequenceSeeOnlyItsElements() {
        Sequence<Integer> odd = Sequence.of(1, 2, 3, 4, 5).filter(value -> value % 2 == 1);
        Sequence<String> names = Sequence.of(1, 2).map(value -> "n" + value);

        assertEquals(Integer.valueOf(3), odd.find(value -> value > 1).get());
        assertEquals(1, odd.indexOf(value -> value == 3));
        assertEquals(false, odd.has(2));
        assertEquals(Arrays.asList(5, 3, 1), odd.reverse().toList());
        assertEquals("n2", names.last().get());
        assertEquals(Arrays.asList("n2"), names.takeRight(1).toList());
    }

    @Test
    public void withoutDuplicatesCanBeReadTwice() {
        Sequence<Integer> unique = Sequence.of(1, 2, 1, 3).removeDuplicates();

        assertEquals(false, unique.isEmpty());
        assertEquals(Arrays.asList(1, 2, 3), unique.toList());
        assertEquals(true, unique.all(value -> value > 0));
    }
}
