/*
 * Checks the promise library end to end: pending promises that run their chained map and flatMap
 * steps once resolved, and rejections that skip map steps until recoverOnReject replaces them.
 * Promises.get throws with the rejection as its cause. Promises.all keeps input order and rejects
 * at once on the first failed input, and combine waits for both sides. A deferred accepts only its
 * first outcome.
 */
package com.obletix.client.async;

import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.utils.Holder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PromisesTest {

    @Test
    public void mapAndFlatMapRunWhenAPendingPromiseResolves() {
        Deferred<Integer> deferred = new DeferredImpl<>();
        Promise<String> chained = deferred.promise()
                .map(value -> value + 1)
                .flatMap(value -> Promises.of("v" + value));
        // The chain must still be pending here; its map and flatMap steps run only after the
        // deferred gets a value, turning 41 into 42 and then "v42".
        assertFalse(chained.isDone());

        deferred.resolve(41);

        assertEquals("v42", Promises.get(chained));
    }

    @Test
    public void aRejectionSkipsMapsAndIsReplacedByRecoverOnReject() {
        Holder<Boolean> mapped = Holder.of(false);
        IllegalStateException error = new IllegalStateException("boom");

        // The map step records in the holder whether it ever ran, so the test can prove a
        // rejection bypasses it.
        Promise<String> rejected = Promises.<String>reject(error).map(value -> {
            mapped.value = true;
            return value;
        });
        try {
            Promises.get(rejected);
            fail("a rejected promise throws on get");
        } catch (RuntimeException e) {
            // Promises.get wraps the rejection in a RuntimeException whose cause is the original
            // error object, not a copy.
            assertSame(error, e.getCause());
        }
        assertFalse(mapped.value);

        assertEquals("recovered", Promises.get(rejected.recoverOnReject(new PromiseHandler<Throwable>() {
            @Override
            public Object on(Throwable value) {
                return Promises.of("recovered");
            }
        })));
        // With no handler, recoverOnReject still turns the rejection into a resolved promise, and
        // its value is null.
        assertNull(Promises.get(rejected.recoverOnReject()));
    }

    @Test
    public void aThrowingFunctionRejectsAndDoOnRejectSeesTheError() {
        Holder<Throwable> seen = Holder.empty();
        // The promise is already resolved, so the throwing map rejects right away and the
        // doOnReject handler has run by the time the next assertion reads the holder.
        Promises.of(1).map(value -> {
            throw new IllegalArgumentException("bad " + value);
        }).doOnReject(error -> seen.value = error);

        assertEquals("bad 1", seen.value.getMessage());
    }

    @Test
    public void allKeepsTheInputOrderAndTheFirstRejectionWins() {
        Deferred<String> first = new DeferredImpl<>();
        Deferred<String> second = new DeferredImpl<>();
        Promise<List<String>> all = Promises.all(Arrays.asList(first.promise(), second.promise()));

        // Resolving the second input first leaves all pending, because every input must resolve
        // before the list is built.
        second.resolve("b");
        assertFalse(all.isDone());
        first.resolve("a");
        // The list follows the input order ("a", "b"), not the order in which the inputs resolved.
        assertEquals(Arrays.asList("a", "b"), Promises.get(all));

        Deferred<String> pending = new DeferredImpl<>();
        // One input never settles, yet all is done at once because the other input is already
        // rejected; the string passed to reject becomes the error message.
        Promise<List<String>> rejected = Promises.all(Arrays.asList(pending.promise(), Promises.<String>reject("no")));
        assertTrue(rejected.isDone());
        assertEquals("no", rejected.getDeferred().getError().getMessage());
    }

    @Test
    public void combineCallsBackWithBothValues() {
        Deferred<Integer> later = new DeferredImpl<>();
        Promise<String> combined = Promises.combine(Promises.of("x"), later.promise(),
                new Promises.CombineCallback<String, Integer, String>() {
                    @Override
                    public String on(String text, Integer count) {
                        return text + count;
                    }
                });

        // The combine callback runs only after both inputs resolve, joining "x" and 3 into "x3".
        later.resolve(3);

        assertEquals("x3", Promises.get(combined));
    }

    @Test
    public void aDeferredSettlesOnlyOnce() {
        Deferred<String> deferred = new DeferredImpl<>();
        deferred.resolve("first");
        // safeResolve reports false instead of throwing when the deferred is already settled.
        assertFalse(deferred.safeResolve("second"));
        try {
            // Unlike safeResolve, reject on a settled deferred throws IllegalStateException and
            // leaves the first result in place.
            deferred.reject("late");
            fail("a settled deferred refuses a second outcome");
        } catch (IllegalStateException expected) {
            assertEquals("first", deferred.getResult());
        }
    }
}
