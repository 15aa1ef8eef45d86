package com.obletix.client.model.environment;

/**
 * Holds only the name of the selected environment, not its id.
 */
public interface EnvironmentConfigTo {

    /**
     * A name, not an id, so environments sharing a name cannot be told apart here.
     */
    String getSelectedName();

    void setSelectedName(String selectedName);

}
