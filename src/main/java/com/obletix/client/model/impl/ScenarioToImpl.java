package com.obletix.client.model.impl;

import com.obletix.client.tests.ScenarioTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A scenario: its requests run one after the other, in the order of their names.
 */
public class ScenarioToImpl extends EntityToImpl implements ScenarioTo {

    private static final long serialVersionUID = 1L;

    /**
     * A new instance starts with an empty list. The getter returns this same list, so changes made
     * through it change the scenario, and setRequestOrder stores whatever list it gets.
     */
    List<String> requestOrder = new ArrayList<>();

    public ScenarioToImpl() {
        super(Type.Scenario);
    }

    @Override
    public List<String> getRequestOrder() {
        return requestOrder;
    }

    @Override
    public void setRequestOrder(List<String> requestOrder) {
        this.requestOrder = requestOrder;
    }
}
