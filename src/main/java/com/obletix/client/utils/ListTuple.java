/*
 * Holds two lists, predicateValid and predicateInvalid, stored as given; only code in this package
 * can construct one.
 */
package com.obletix.client.utils;

import java.util.List;

public class ListTuple<T> {
    public final List<T> predicateValid;
    public final List<T> predicateInvalid;

    ListTuple(List<T> predicateValid, List<T> predicateInvalid) {
        this.predicateValid = predicateValid;
        this.predicateInvalid = predicateInvalid;
    }
}
