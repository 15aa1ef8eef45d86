package com.obletix.client.platform.json;

/**
 * Json Array.
 * 
 */
public interface JsonArray extends JsonValue {

    /**
     * @return the size of the array.
     */
    Integer size();

    /**
     * @param index
     *            the index of the element we want to retrieve.
     * @return the element stored at the index value.
     */
    JsonValue get(Integer index);

    /**
     * Sets the element into the array at the corresponding index.
     * @param index
     *          the index in the array to add the element at
     * @param value
     *          the new value of the array at index
     */
    void set(Integer index, JsonValue value);

}
