/*
 * Adapts the Timer abstraction to a JDK scheduled executor. Each returned Timer wraps the given
 * Executor in a Runnable and returns a registration that cancels the underlying future.
 */
package com.obletix.client.gwt_excluded;

import com.obletix.client.function.Executor;
import com.obletix.client.utils.Timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PureJavaTimer {

    /**
     * Static and single-threaded, so all timers share one thread and their tasks run one after
     * another; a slow task delays every other task.
     */
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    public static Timer getPureJavaTimer() {
        return new Timer() {
            @Override
            public TimerRegistration scheduleOnce(final Executor executor, int delayInMs) {
                return new TimerRegistrationImpl(
                        executorService.schedule(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute();
                            }
                        }, delayInMs, TimeUnit.MILLISECONDS)
                );
            }

            @Override
            public TimerRegistration schedule(final Executor executor, int intervalInMs) {
                return new TimerRegistrationImpl(
                        executorService.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute();
                            }
                        }, intervalInMs, intervalInMs, TimeUnit.MILLISECONDS)
                );
            }

            class TimerRegistrationImpl implements TimerRegistration {
                private final ScheduledFuture<?> future;

                TimerRegistrationImpl(ScheduledFuture<?> future) {
                    this.future = future;
                }

                @Override
                public void cancel() {
                    // Passing true interrupts the task if it is running on the shared thread;
                    // cancelling a one-shot task that has already finished has no effect.
                    future.cancel(true);
                }
            }
        };
    }
}
