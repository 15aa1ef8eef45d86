package com.obletix.client.model.context;

/**
 * Holds only the name of the selected context, not its id.
 */
public interface ContextConfigTo {

    String getSelectedContextName();

    void setSelectedContextName(String selectedContextName);

}
