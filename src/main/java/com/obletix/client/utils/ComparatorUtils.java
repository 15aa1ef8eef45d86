/*
 * Sorting and matching helpers for entities and scenario requests. Entities are sorted in place
 * with the shared entity comparator. Request lists are put into the order their names have in a
 * scenario. equalityMatcherById treats two entities as equal when their ids are equal.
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
    public static void sortAllSortsOfEntities(List<EntityTo> entities) {
        // Sorts the given list in place, so the list must allow changes.
        Collections.sort(entities, EntityUtils.ENTITY_COMPARATOR);
    }

    public static void sortScenarioRequests(final ScenarioTo scenarioTo, List<HttpRequestTo> requests) {
        // A null scenario leaves the list untouched.
        if (scenarioTo == null) return;
        sortAsScenarioRequests(requests, scenarioTo, new Function<HttpRequestTo, String>() {
            @Override
            public String apply(HttpRequestTo requestTo) {
                return requestTo.getName();
            }
        });
    }

    public static <T> void sortAsScenarioRequests(final List<T> toSort, final ScenarioTo scenarioTo, final Function<T, String> nameMapper) {
        if (scenarioTo == null || toSort == null) return;
        // Sorts the list in place; since Collections.sort is stable, items whose names give the
        // same index keep their relative order.
        Collections.sort(toSort, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                int index1 = EntityUtils.indexOf(scenarioTo, nameMapper.apply(o1));
                int index2 = EntityUtils.indexOf(scenarioTo, nameMapper.apply(o2));
                // Items come in ascending order of scenario index, for example indexes 2 and 5
                // give -3, so the first item goes before the second.
                return index1 - index2;
            }
        });
    }

    public static BiFunction<EntityTo, EntityTo, Boolean> equalityMatcherById = new BiFunction<EntityTo, EntityTo, Boolean>() {
        @Override
        public Boolean apply(EntityTo e1, EntityTo e2) {
            // Null ids are compared safely, but both entities must be non-null.
            return java.util.Objects.equals(e1.getId(), e2.getId());
        }
    };
}
