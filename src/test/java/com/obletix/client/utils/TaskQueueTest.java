package com.obletix.client.utils;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.log.impl.MockLogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TaskQueueTest {

    private final TaskQueue queue = TaskQueue.newTaskQueue("test", new MockLogService(TaskQueueTest.class));
    private final List<String> started = new ArrayList<>();

    @Test
    public void aTaskAddedAfterEmptyWaitsForTheRunningOne() {
        Deferred<Void> first = new DeferredImpl<>();
        queue.addToQueue("first", () -> {
            started.add("first");
            return first.promise();
        });
        queue.addToQueue("dropped", () -> {
            started.add("dropped");
            return Promises.of();
        });
        queue.empty();
        queue.addToQueue("second", () -> {
            started.add("second");
            return Promises.of();
        });
        assertEquals(Arrays.asList("first"), started);

        first.resolve();
        assertEquals(Arrays.asList("first", "second"), started);
    }

    @Test
    public void aTaskWhoseSupplierThrowsIsRejectedAndLeavesTheQueue() {
        Deferred<Void> first = new DeferredImpl<>();
        queue.addToQueue("first", first::promise);
        Promise<Void> throwing = queue.addToQueue("throws", () -> {
            throw new IllegalStateException("no promise");
        });
        try {
            first.resolve();
        } catch (IllegalStateException thrownToTheCaller) {
            // the run that resolved the first task may stop with it
        }
        queue.addToQueue("next", () -> {
            started.add("next");
            return Promises.of();
        });

        assertEquals(Deferred.State.ERROR, throwing.getDeferred().getState());
        assertEquals(Arrays.asList("next"), started);
    }
}
