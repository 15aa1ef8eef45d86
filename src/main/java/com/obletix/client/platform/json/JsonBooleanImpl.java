package com.obletix.client.platform.json;

/**
 * Json Boolean Implementation.
 * 
 */
public class JsonBooleanImpl implements JsonBoolean {

    /**
     * The internal value.
     */
    final boolean value;
    
    /**
     * Constructor
     * @param value the corresponding java boolean.
     */
    public JsonBooleanImpl(final boolean value) {
        // Immutable value; booleanValue and toString always agree.
        this.value = value;
    }
    
    @Override
    public JsonObject isObject() {
        return null;
    }

    @Override
    public JsonArray isArray() {
        return null;
    }

    @Override
    public JsonNull isNull() {
        return null;
    }

    @Override
    public JsonString isString() {
        return null;
    }

    /**
     * Tests whether this json value has this type of JSON-type.
     * 
     * @return Returns this value.
     */
    @Override
    public JsonBoolean isBoolean() {
        return this;
    }

    @Override
    public JsonNumber isNumber() {
        return null;
    }
    
    @Override
    public boolean booleanValue() {
        return value;
    }
    
    /**
     * 
     * @return  A string representation of the json boolean value.
     */
    @Override
    public String toString() {
        // Produces the JSON literals directly, without going through the engine.
        return value ? "true" : "false";
    }
}
