/*
 * Small functional helpers: null-guarded getters and actions, condition-based branching over
 * Executor and Supplier callbacks, no-op callbacks, splitting a collection into head and tail, and
 * picking the first non-null value. The shorter overloads delegate to the longer ones, passing a
 * null fallback or a no-op executor.
 */
package com.obletix.client.utils;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Executor;
import com.obletix.client.function.Function;
import com.obletix.client.function.Supplier;

import java.util.Collection;
import java.util.List;

public class FunctionalUtils {

  public static <R, T> T ifNotNull(R object, Function<R, T> getter) {
    return ifNotNull(object, getter, null);
  }

  /**
   * The getter runs only for a non-null object, but its own result may still be null.
   */
  public static <R, T> T ifNotNull(R object, Function<R, T> getter, T fallback) {
    return object == null ? fallback : getter.apply(object);
  }

  public static <T> Function<T, T> identity() {
    return new Function<T, T>() {
      @Override
      public T apply(T input) {
        return input;
      }
    };
  }

  public static <T> void doIfNotNull(final T object, final Consumer<T> successHandler) {
    doIfNotNull(object, successHandler, noopExecutor());
  }

  /**
   * The consumer is wrapped in an Executor so that doIf makes the choice; the object is final so
   * the anonymous class can capture it.
   */
  public static <T> void doIfNotNull(final T object, final Consumer<T> successHandler, Executor failHandler) {
     doIf(object != null, new Executor() {
       @Override
       public void execute() {
         successHandler.consume(object);
       }
     }, failHandler);
  }

  public static void doIf(boolean condition, Executor successExecutor) {
    doIf(condition, successExecutor, noopExecutor());
  }

  public static void doIf(boolean condition, Executor successExecutor, Executor failureExecutor) {
    if(condition) {
      successExecutor.execute();
    } else {
      failureExecutor.execute();
    }
  }

  /**
   * The exception is created by the caller before this call, even when the condition holds, and is
   * thrown as given.
   */
  public static <T> T doIfOrThrow(boolean condition, Supplier<T> successExecutor, RuntimeException fallbackException) {
    if(condition) {
      return successExecutor.get();
    } else {
      throw fallbackException;
    }
  }

  /**
   * Each no-op factory returns a new instance per call.
   */
  public static <R, T> BiConsumer<R, T> noopBiConsumer() {
    return new BiConsumer<R, T>() {
      @Override
      public void consume(R r, T t) {}
    };
  }

  public static <T> Consumer<T> noopConsumer() {
    return new Consumer<T>() {
      @Override
      public void consume(T t) {}
    };
  }

  public static Executor noopExecutor() {
    return new Executor() {
      @Override
      public void execute() {}
    };
  }

  /**
   * Only the chosen supplier is called.
   */
  public static <T> T returnIf(boolean condition, Supplier<T> successSupplier, Supplier<T> failureSupplier) {
      if(condition) {
          return successSupplier.get();
      } else {
          return failureSupplier.get();
      }
  }

  /**
   * For [1, 2, 3] the head holds 1 and the tail is [2, 3].
   */
  public static <T> Pair<Maybe<T>, List<T>> headAndTail(Collection<T> inputCollection) {
      Maybe<T> head = Iterables.getFirst(inputCollection);

      List<T> tail = Sequence.of(inputCollection)
              .dropLeft(1) //drop the first element, that is the head
              .toList();

      return new Pair<>(head, tail);
  }

  /**
   * Arguments are checked left to right, so (null, null, x) gives x; when all are null an
   * IllegalArgumentException is thrown.
   */
  public static <T> T firstNotNull(T first, T... others) {
    if(first != null) {
      return first;
    }
    for (T element : others) {
      if (element != null) {
        return element;
      }
    }
    throw new IllegalArgumentException("One input at least should be non-null");
  }
}
