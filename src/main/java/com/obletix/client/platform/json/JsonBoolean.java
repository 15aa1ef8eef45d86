package com.obletix.client.platform.json;

/**
 * Json boolean value.
 * 
 * 
 */
public interface JsonBoolean extends JsonValue {

    /**
     * Returns the boolean java native version.
     * 
     * @return the value.
     */
    boolean booleanValue();

}
