package com.obletix.client.model.context;

public interface ContextVariableTo {

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

    /**
     * A null flag counts as enabled when variables are looked up.
     */
    Boolean getEnabled();

    void setEnabled(Boolean enabled);
}
