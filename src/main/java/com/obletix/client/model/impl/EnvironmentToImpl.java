/*
 * An environment entity of type Context. Its variables start as an empty list and its context type
 * stays null until set.
 */
package com.obletix.client.model.impl;

import com.obletix.client.model.context.ContextType;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.model.environment.EnvironmentVariableTo;

import java.util.ArrayList;
import java.util.List;

/**
 * An environment and its variables.
 */
public class EnvironmentToImpl extends EntityToImpl implements EnvironmentTo {

    private static final long serialVersionUID = 1L;

    List<EnvironmentVariableTo> variables = new ArrayList<>();
    ContextType contextType;

    public EnvironmentToImpl() {
        super(Type.Context);
    }

    @Override
    public List<EnvironmentVariableTo> getVariables() {
        return variables;
    }

    @Override
    public void setVariables(List<EnvironmentVariableTo> variables) {
        // Stores the list as given, without copying; passing null makes getVariables return null
        // despite the empty default.
        this.variables = variables;
    }

    @Override
    public ContextType getContextType() {
        return contextType;
    }

    @Override
    public void setContextType(ContextType contextType) {
        this.contextType = contextType;
    }
}
