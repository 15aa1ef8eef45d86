/*
 * Named string value with a nullable enabled flag, exposed through getter and setter pairs.
 */
package com.obletix.client.model.environment;

public interface EnvironmentVariableTo {

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

    Boolean getEnabled();

    void setEnabled(Boolean enabled);
}
