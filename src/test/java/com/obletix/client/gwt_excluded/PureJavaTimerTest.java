/*
 * Drives the pure-Java timer with real threads: a one-shot task must run no earlier than its delay
 * and not at all if cancelled, and a repeating task must stop once its registration is cancelled.
 * Latches bound every wait, so a broken timer fails within seconds instead of hanging.
 */
package com.obletix.client.gwt_excluded;

import com.obletix.client.utils.Timer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PureJavaTimerTest {

    private final Timer timer = PureJavaTimer.getPureJavaTimer();

    @Test
    public void scheduleOnceRunsAfterTheDelayUnlessCancelled() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        long start = System.nanoTime();
        timer.scheduleOnce(ran::countDown, 200);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // 190 rather than 200 leaves some slack for clock granularity when measuring the 200 ms
        // delay.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 190);

        CountDownLatch cancelled = new CountDownLatch(1);
        timer.scheduleOnce(cancelled::countDown, 100).cancel();
        // Waiting 400 ms, four times the 100 ms delay, gives the cancelled task time it would have
        // needed to run.
        assertFalse(cancelled.await(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void scheduleRepeatsUntilCancelled() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        Timer.TimerRegistration registration = timer.schedule(() -> {
            runs.incrementAndGet();
            three.countDown();
        }, 50);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        registration.cancel();
        // The count is read after cancel and compared after 300 ms, six 50 ms periods, so any
        // further run would change it.
        int afterCancel = runs.get();
        Thread.sleep(300);
        assertEquals(afterCancel, runs.get());
    }
}
