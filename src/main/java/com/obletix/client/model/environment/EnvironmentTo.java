/*
 * An environment entity carrying a list of variables and a context type, each read and replaced
 * through a getter and a setter.
 */
package com.obletix.client.model.environment;

import com.obletix.client.model.EntityTo;
import com.obletix.client.model.context.ContextType;

import java.util.List;

public interface EnvironmentTo extends EntityTo {

    List<EnvironmentVariableTo> getVariables();

    void setVariables(List<EnvironmentVariableTo> variables);

    ContextType getContextType();
    void setContextType(ContextType contextType);
}
