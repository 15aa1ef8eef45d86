package com.obletix.client.platform.json;

/**
 * Json Value.
 * 
 * 
 */
public interface JsonValue {

    /**
     * Tests whether this json value is a JSON object.
     * 
     * @return Returns this value as a json object, or null if it is of another type.
     */
    JsonObject isObject();

    /**
     * Tests whether this json value is a JSON array.
     * 
     * @return Returns this value as a json array, or null if it is of another type.
     */
    JsonArray isArray();

    /**
     * Tests whether this json value is a JSON null.
     * 
     * @return Returns this value as a json null, or null if it is of another type.
     */
    JsonNull isNull();

    /**
     * Tests whether this json value is a JSON string.
     * 
     * @return Returns this value as a json string, or null if it is of another type.
     */
    JsonString isString();

    /**
     * Tests whether this json value is a JSON boolean.
     * 
     * @return Returns this value as a json boolean, or null if it is of another type.
     */
    JsonBoolean isBoolean();

    /**
     * Tests whether this json value is a JSON number.
     * 
     * @return Returns this value as a json number, or null if it is of another type.
     */
    JsonNumber isNumber();

}
