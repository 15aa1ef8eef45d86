package com.obletix.client.utils;

/**
 * Holds the two halves of a sequence split by a predicate: matching elements and the rest.
 */
public class SequenceTuple<T> {
    /**
     * Both are lazy views over the same source that re-run the predicate on each read.
     */
    public final Sequence<T> predicateValid;
    public final Sequence<T> predicateInvalid;

    SequenceTuple(Sequence<T> predicateValid, Sequence<T> predicateInvalid) {
        this.predicateValid = predicateValid;
        this.predicateInvalid = predicateInvalid;
    }
}
