package com.obletix.client.platform.json;

/**
 * JSON Null value.
 * 
 * 
 */
public interface JsonNull extends JsonValue {

}
