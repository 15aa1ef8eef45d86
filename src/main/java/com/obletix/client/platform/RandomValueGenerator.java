/*
 * Supplies random integers through one nextInt call that takes a bound.
 */
package com.obletix.client.platform;

public interface RandomValueGenerator {

    public int nextInt(int bound);
}
