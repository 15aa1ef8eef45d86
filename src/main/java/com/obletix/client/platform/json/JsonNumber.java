package com.obletix.client.platform.json;

/**
 * Json number value.
 * 
 */
public interface JsonNumber extends JsonValue {

    /**
     * Returns the value as a double.
     * 
     * @return the value as a double.
     */
    double doubleValue();

}
