/*
 * Testable entity that also carries a request order as a list of strings.
 */
package com.obletix.client.tests;

import com.obletix.client.model.EntityTo;

import java.util.List;

public interface ScenarioTo extends EntityTo, Testable {

    List<String> getRequestOrder();

    void setRequestOrder(List<String> requestOrder);
}
