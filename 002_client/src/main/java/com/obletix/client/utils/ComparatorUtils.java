/*
 * Sorts lists in place by where each element's name appears in a scenario's request order, and
 * offers a shared id-based equality matcher for entities.
 */
package com.obletix.client.utils;

import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Function;
import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.tests.ScenarioTo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComparatorUtils {

  public static void sortHttpRequests(final ScenarioTo scenarioTo, List<HttpRequestTo> httpRequests) {
    if (scenarioTo == null) {
      return;
    }
    sortAsScenarioRequests(httpRequests, scenarioTo, new Function<HttpRequestTo, String>() {
      @Override public String apply(HttpRequestTo requestTo) {
        return requestTo.getName();
      }
    });
  }

  /**
   * Names absent from the order map to -1 and so sort ahead of listed ones; e.g. an order [login,
   * search] puts x, login, search in that order. Collections.sort is stable, so equal indices,
   * including every element when the scenario has no order, keep their input order. Indices are at
   * least -1 and small, so the subtraction cannot overflow.
   */
  public static <T> void sortAsScenarioRequests(List<T> toSort, final ScenarioTo scenarioTo, final Function<T,String> nameMapper) {
    if(scenarioTo == null || toSort == null) return;
    Collections.sort(toSort, new Comparator<T>() {
      @Override public int compare(T o1, T o2) {
        int index1 = EntityUtils.indexOf(scenarioTo, nameMapper.apply(o1));
        int index2 = EntityUtils.indexOf(scenarioTo, nameMapper.apply(o2));
        return index1 - index2;
      }
    });
  }

  /**
   * Both entities must be non-null, since getId is called on each.
   */
  public static BiFunction<EntityTo, EntityTo, Boolean> equalityMatcherById = new BiFunction<EntityTo, EntityTo, Boolean>() {
    @Override public Boolean apply(EntityTo e1, EntityTo e2) {
      return java.util.Objects.equals(e1.getId(), e2.getId());
    }
  };
}
