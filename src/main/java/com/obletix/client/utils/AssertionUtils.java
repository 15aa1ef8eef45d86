/*
 * Converts between assertion results and the assertions they wrap, in both directions, skipping
 * null list elements.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Function;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.List;

public class AssertionUtils {
    public static Sequence<AssertionTo> mapToAssertions(List<AssertionResultTo> assertionResults) {
        // Each result gives up the assertion it holds, which may itself be null.
        return Sequence.of(assertionResults).omitNulls().map(new Function<AssertionResultTo, AssertionTo>() {
            @Override
            public AssertionTo apply(AssertionResultTo assertionResultTo) {
                return assertionResultTo.getAssertion();
            }
        });
    }

    public static Sequence<AssertionResultTo> mapToAssertionResultTos(List<AssertionTo> assertions) {
        return Sequence.of(assertions).omitNulls().map(new Function<AssertionTo, AssertionResultTo>() {
            @Override
            public AssertionResultTo apply(AssertionTo assertion) {
                // Each assertion is wrapped in a new result object, so the results share no state
                // with earlier ones.
                return new AssertionResultTo(assertion);
            }
        });
    }
}
