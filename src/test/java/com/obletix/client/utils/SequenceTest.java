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
}
