/*
 * Runs asynchronous tasks one at a time in the order they were added. The head of the queue is
 * always the running task: addToQueue starts a task only when the queue was empty, and each task's
 * completion polls the head and starts the next. Each caller gets the promise of the task's own
 * deferred, which is settled with its supplier promise's result or error. A UNIQUE task is refused
 * while one with the same name is waiting or running.
 */
package com.obletix.client.utils;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Executor;
import com.obletix.client.function.Predicate;
import com.obletix.client.function.Supplier;
import com.obletix.client.log.LogService;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {

  public enum Type {
    STANDARD,
    UNIQUE
  }

  /**
   * Pairs a task's supplier with the deferred that callers wait on; the executor is filled in only
   * when the configuration is added to a queue.
   */
  public static class TaskConfiguration<T> {

    final Type type;

    final String name;

    final Supplier<Promise<T>> taskPromiseSupplier;

    final Deferred<T> deferredResult = new DeferredImpl<>();

    /**
     * Set in addToQueue before enqueuing, so a finishing task can start its successor through
     * peek().taskExecutor.
     */
    Executor taskExecutor;

    private TaskConfiguration(String name, Type type, Supplier<Promise<T>> taskPromiseSupplier) {
      this.type = type;
      this.name = name;
      this.taskPromiseSupplier = taskPromiseSupplier;
    }

    public static <T> TaskConfiguration<T> newTaskConfiguration(String name, Supplier<Promise<T>> taskPromiseSupplier) {
      return newTaskConfiguration(name, Type.STANDARD, taskPromiseSupplier);
    }

    public static <T> TaskConfiguration<T> newTaskConfiguration(String name, Type type, Supplier<Promise<T>> taskPromiseSupplier) {
      return new TaskConfiguration<>(name, type, taskPromiseSupplier);
    }
  }

  private final String title;

  private final LogService logService;

  /**
   * The head is the running task; a raw type lets tasks with different result types share one
   * queue.
   */
  private final Queue<TaskConfiguration> queue = new LinkedList<>();

  private final LogService.Severity severity;

  private TaskQueue(String title, LogService logService, LogService.Severity severity) {
    this.title = title;
    this.logService = logService;
    this.severity = severity;
  }

  public static TaskQueue newTaskQueue(String title, LogService logService) {
    return newTaskQueue(title, logService, LogService.Severity.Debug);
  }

  /**
   * Drops waiting tasks without settling their promises; a running task stays at the head, so its
   * completion still polls it off the queue.
   */
  public void empty() {
    TaskConfiguration runningTask = queue.poll();
    // Counts only waiting tasks, because the running head was polled first; a head plus three
    // waiting tasks logs 3.
    int removedTasksNumber = queue.size();
    queue.clear();
    if (runningTask != null) {
      queue.add(runningTask);
    }
    logService.log(severity, StringUtils.format("Removed %s tasks from %s's queue", removedTasksNumber, title));
  }

  public static TaskQueue newTaskQueue(String title, LogService logService, LogService.Severity severity) {
    return new TaskQueue(title, logService, severity);
  }

  public <T> Promise<T> addToQueue(String taskTitle, Supplier<Promise<T>> newPromiseSupplier) {
    return addToQueue(TaskConfiguration.newTaskConfiguration(taskTitle, newPromiseSupplier));
  }

  public <T> Promise<T> addToQueue(TaskConfiguration<T> taskConfiguration) {
    if (taskConfiguration.type == Type.UNIQUE) {
      // Scans the whole queue, the running head included, so a duplicate is refused until the
      // earlier unique task finishes.
      boolean hasAlreadyOneUniqueTaskStacked = Sequence.of(queue).some(new Predicate<TaskConfiguration>() {
        @Override
        public boolean test(TaskConfiguration stackedTask) {
          return stackedTask.type == Type.UNIQUE && Objects.equals(stackedTask.name, taskConfiguration.name);
        }
      });

      if (hasAlreadyOneUniqueTaskStacked) {
        return Promises.of();
      }
    }

    taskConfiguration.taskExecutor = getTaskExecutor(taskConfiguration);
    // Checked before adding: an empty queue means nothing is running, so the new task must start
    // now; otherwise the finishing task starts it later.
    boolean shouldRun = queue.isEmpty();

    queue.add(taskConfiguration);

    if (shouldRun) {
      // Runs synchronously inside addToQueue, so an exception from the supplier reaches this
      // caller.
      taskConfiguration.taskExecutor.execute();
    }
    return taskConfiguration.deferredResult.promise();
  }

  private <T> Executor getTaskExecutor(final TaskConfiguration<T> taskConfiguration) {

    return new Executor() {
      @Override
      public void execute() {
        logService.log(severity, StringUtils.format("%s BEGIN: %s", title, taskConfiguration.name));

        Promise<T> taskPromise;
        try {
          // The supplier is called only when the task reaches the head, so its work starts after
          // every earlier task has settled.
          taskPromise = taskConfiguration.taskPromiseSupplier.get();
        } catch (RuntimeException e) {
          // A supplier that throws leaves the head of the queue and fails its task; the exception
          // still reaches the caller, which may stop the run with it.
          queue.poll();
          taskConfiguration.deferredResult.reject(e);
          throw e;
        }
        taskPromise.doFinally(new Consumer<Deferred<T>>() {

          @Override
          public void consume(Deferred<T> deferred) {
            // the head of the queue is the task that just finished
            queue.poll();
            if (deferred.getState() == Deferred.State.SUCCESS) {
              logService.log(severity, StringUtils.format("%s END: %s", title, taskConfiguration.name));
              taskConfiguration.deferredResult.resolve(deferred.getResult());
            } else {
              logService.error(StringUtils.format("%s ERROR: %s", title, taskConfiguration.name), deferred.getError());
              taskConfiguration.deferredResult.reject(deferred.getError());
            }

            // The head was already polled above, so peek returns the next waiting task, which
            // starts from within this completion callback.
            if (!queue.isEmpty()) {
              queue.peek().taskExecutor.execute();
            }
          }
        });
      }
    };
  }
}
