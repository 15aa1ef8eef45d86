package com.obletix.client.net;

/**
 * A name and its value, such as a header, a query parameter or a form item.
 */
public interface NamedValuedEntity {

    String getName();

    void setName(String name);

    /**
     * In printUri a blank value prints the name alone, without "=".
     */
    String getValue();

    void setValue(String value);
}
