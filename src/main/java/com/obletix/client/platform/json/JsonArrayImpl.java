package com.obletix.client.platform.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * JsonArray based on the Java {@link Collection} class implementation.
 * 
 * 
 */
public class JsonArrayImpl implements JsonArray {

    /**
     * Store the internal java implementation.
     */
    private final List<Object> array;

    /**
     * The internal json engine.
     */
    private final JsonEngine jsonEngine;

    /**
     * Constructor taking the data structure.
     * 
     * @param array
     *            the data structure.
     */
    public JsonArrayImpl(final Collection<Object> array, final JsonEngine jsonEngine) {
        // Copies the incoming collection, so later changes to this array do not reach the caller's
        // collection.
        this.array = new ArrayList<>(array);
        this.jsonEngine = jsonEngine;
    }

    @Override
    public JsonObject isObject() {
        return null;
    }

    @Override
    public JsonArray isArray() {
        return this;
    }

    @Override
    public JsonNull isNull() {
        return null;
    }

    @Override
    public JsonString isString() {
        return null;
    }

    @Override
    public JsonBoolean isBoolean() {
        return null;
    }

    @Override
    public JsonNumber isNumber() {
        return null;
    }

    @Override
    public Integer size() {
        return array.size();
    }

    @Override
    public JsonValue get(final Integer index) {
        // Elements are wrapped on every access, so repeated calls return distinct wrapper objects
        // over the same data.
        return JsonObjectImpl.wrap(array.get(index), jsonEngine);
    }

    /**
     * Returns the live backing list; changes made through it show up in this array.
     */
    public Collection<Object> collection() {
        return array;
    }

    @Override
    public void set(final Integer index, final JsonValue newValue) {
        // Growing with nulls lets set write past the end; set(3, v) on an empty array gives [null,
        // null, null, v].
        while (array.size() <= index) {
            // pad with nulls so that the index exists
            array.add(null);
        }
        this.array.set(index, JsonObjectImpl.unwrap(newValue));
    }

    @Override
    public String toString() {
        return jsonEngine.toJson(this);
    }

}
