package com.obletix.client.platform.json;

/**
 * Json String.
 * 
 * 
 */
public interface JsonString extends JsonValue {

    /**
     * Returns the string representation behind the String.
     * 
     * @return the string representation behind the String.
     */
    String stringValue();

}
