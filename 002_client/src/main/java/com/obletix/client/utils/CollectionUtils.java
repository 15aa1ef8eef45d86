/*
 * Compares two collections under a pluggable equality function and collects add, remove and update
 * candidates without duplicates. SpecialEqualsList is the core: it is an ArrayList whose indexOf,
 * and so the contains that ArrayList answers through it, uses an EqualityFunction instead of the
 * elements' own equals. CollectionDiff copies both inputs into such lists and sorts each element
 * into one of three insertion-ordered sets, while CollectionPatchConfiguration keeps three such
 * lists that share one function. When no function is given, objectEquals falls back to
 * Objects.equals.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
   /**
    * Each of the three lists rejects an element that the shared function finds equal to one it
    * already holds, but nothing stops the same element from sitting in more than one list.
    */
   public static class CollectionPatchConfiguration<T> {
       public final SpecialEqualsList<T> toBeAdded;
       public final SpecialEqualsList<T> toBeRemoved;
       public final SpecialEqualsList<T> toBeUpdated;

       public CollectionPatchConfiguration() {
           this(CollectionUtils.<T>objectEquals());
       }

       public CollectionPatchConfiguration(EqualityFunction<T> equalityFunction) {
           toBeAdded = new SpecialEqualsList<>(equalityFunction);
           toBeRemoved = new SpecialEqualsList<>(equalityFunction);
           toBeUpdated = new SpecialEqualsList<>(equalityFunction);
       }

       public boolean addInToBeAdded(T newElement) {
           return addIfNotPresent(toBeAdded, newElement);
       }

       public boolean addInToBeRemoved(T newElement) {
           return addIfNotPresent(toBeRemoved,newElement);
       }

       public boolean addInToBeUpdated(T newElement) {
           return addIfNotPresent(toBeUpdated, newElement);
       }

       /**
        * The && short-circuits, so add runs only when no equal element is present; adding a second
        * element equal to one already queued returns false and leaves the list unchanged.
        */
       private boolean addIfNotPresent(SpecialEqualsList<T> list, T newElement) {
           return !list.contains(newElement) && list.add(newElement);
       }
   }

  public static class CollectionDiff<T> {
    /**
     * The result sets are LinkedHashSets, so they keep the order elements were met in and drop
     * repeats by the elements' own equals and hashCode, while the left and right membership tests
     * use the equality function.
     */
    public final Set<T> onlyInLeft = new LinkedHashSet<>();
    public final Set<T> onlyInRight = new LinkedHashSet<>();
    public final Set<T> inBoth = new LinkedHashSet<>();


    private CollectionDiff(Collection<T> left, Collection<T> right, final EqualityFunction<T> equalityFunction) {
      final SpecialEqualsList<T>  failSafeLeft = Objects.firstNonNull(
          new SpecialEqualsList<>(left, equalityFunction),
          new SpecialEqualsList<>(equalityFunction));

        final SpecialEqualsList<T>  failSafeRight = Objects.firstNonNull(
          new SpecialEqualsList<>(right, equalityFunction),
          new SpecialEqualsList<>(equalityFunction));
      // Left elements go to inBoth or onlyInLeft, and right elements absent from left go to
      // onlyInRight; e.g. left [a, b, b] and right [b, c] give inBoth {b}, onlyInLeft {a},
      // onlyInRight {c}. Right elements that are also in left are not added again, since the left
      // pass already placed them.
      for (T element: failSafeLeft) {
        if (failSafeRight.contains(element)) {
          inBoth.add(element);
        } else {
          onlyInLeft.add(element);
        }
      }
      onlyInRight.addAll(Sequence.of(failSafeRight).filter(new Predicate<T>() {
        @Override public boolean test(T rightElement) {
          return !failSafeLeft.contains(rightElement);
        }
      }).toList());
    }


    /**
     * Only the one-sided sets matter, so two collections that differ only in how often an element
     * repeats, such as [a, a] and [a], report no diff.
     */
    public boolean hasNoDiff() {
      return onlyInLeft.isEmpty() && onlyInRight.isEmpty();
    }
  }

  public static <T> CollectionUtils.CollectionDiff<T> diff(Collection<T> left, Collection<T> right){
	  return new CollectionDiff<T>(left, right, CollectionUtils.<T>objectEquals());
  }

	  /**
	   * For List arguments the List overloads are picked over the Collection ones, but they build
	   * the same diff.
	   */
	  public static <T> CollectionUtils.CollectionDiff<T> diff(List<T> left, List<T> right){
    return new CollectionDiff<T>(left, right, CollectionUtils.<T>objectEquals());
  }

  public static <T> CollectionUtils.CollectionDiff<T> diff(Collection<T> left, Collection<T> right, EqualityFunction<T> equalityFunction){
    return new CollectionDiff<T>(left, right, equalityFunction);
  }

  public static <T> CollectionUtils.CollectionDiff<T> diff(List<T> left, List<T> right, EqualityFunction<T> equalityFunction){
    return new CollectionDiff<T>(left, right, equalityFunction);
  }

  private static class SpecialEqualsList<T> extends ArrayList<T> {
      EqualityFunction<T> equalityFunction;

      SpecialEqualsList(Collection<? extends T> c , EqualityFunction<T> equalityFunction) {
          super(c);
          this.equalityFunction = equalityFunction;
      }

      SpecialEqualsList(EqualityFunction<T> equalityFunction) {
          super();
          this.equalityFunction = equalityFunction;
      }

      private SpecialEqualsList(){}

      @Override
      public int indexOf(Object o) {
          // A null argument matches only a null element, so the equality function is never called
          // with null as its first argument; the cast to T is unchecked.
          if (o == null) {
              for (int i = 0; i < size(); i++)
                  if (get(i)==null)
                      return i;
          } else {
              for (int i = 0; i < size(); i++)
                  if (equalityFunction.equals((T)o, get(i)))
                      return i;
          }
          return -1;
      }
  }

  public static interface EqualityFunction<T> extends Serializable {
        boolean equals(T left, T right);
    }

   /**
    * Each call returns a new anonymous function instance.
    */
   private static  <T> EqualityFunction<T> objectEquals() {
        return new EqualityFunction<T>() {
            @Override
            public boolean equals(T left, T right) {
                return Objects.equals(left, right);
            }
        };
    }
}
