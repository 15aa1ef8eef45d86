package com.obletix.client.plaform;

import com.obletix.client.platform.RandomValueGenerator;

import java.util.Random;

/**
 * Random integers from 0, inclusive, to the bound, exclusive.
 */
public class RandomValueGeneratorImpl implements RandomValueGenerator {

    private final Random random = new Random();

    @Override
    public int nextInt(int bound) {
        // The bound must be positive; zero or less makes Random throw IllegalArgumentException.
        return random.nextInt(bound);
    }
}
