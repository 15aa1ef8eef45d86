/*
 * Abstract scheduler reached through the static TIMER field; both scheduling methods return a
 * registration offering cancel().
 */
package com.obletix.client.utils;

import com.obletix.client.function.Executor;

public abstract class Timer {

  public static Timer TIMER;

  public interface TimerRegistration {
    void cancel();
  }

  public abstract TimerRegistration scheduleOnce(Executor task, int milliSeconds);

  public abstract TimerRegistration schedule(Executor task, int milliSeconds);
}
