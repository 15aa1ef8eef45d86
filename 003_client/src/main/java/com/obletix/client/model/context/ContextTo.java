package com.obletix.client.model.context;

import com.obletix.client.model.EntityTo;

import java.util.List;

public interface ContextTo extends EntityTo {

    /**
     * Order matters: lookups take the first enabled variable of a given name.
     */
    List<ContextVariableTo> getVariables();

    void setVariables(List<ContextVariableTo> variables);

    ContextType getContextType();
    void setContextType(ContextType contextType);
}
