package com.obletix.client.platform.json;

import java.util.Set;

/**
 * Json object.
 * 
 * 
 */
public interface JsonObject extends JsonValue {

    /**
     * Access the json value the corresponding name.
     * 
     * @param name
     *            the name of the property.
     * @return the json value if it exists, <code>null</code> otherwise.
     */
    JsonValue get(String name);

    /**
     * Returns all the keys stored in this json object.
     * 
     * @return the key set of the json object.
     */
    Set<String> keySet();

    /**
     * Tests whether this object contains the specified key.
     * 
     * @param name
     *            The key to test.
     * @return Returns <code>true</code> if the key exists, <code>false</code> otherwise.
     */
    boolean containsKey(String name);

    /**
     * put the key value pair and return the object.
     * 
     * @param name
     *            The key to put.
     * @param value
     *            The value to add.
     * @return returns the current json object with the corresponding key/value.
     */
    JsonObject put(String name, JsonValue value);

    /**
     * Returns the size of the object.
     * @return the size of the object.
     */
    Integer size();

}
