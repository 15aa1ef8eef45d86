package com.obletix.client.platform.json;

import com.obletix.client.utils.Objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * JsonObject based on the Java {@link Map} class implementation.
 * 
 * 
 */
public class JsonObjectImpl implements JsonObject {

    /**
     * Store the internal java implementation.
     */
    private final Map<String, Object> object;

    /**
     * The internal json engine.
     */
    private final JsonEngine jsonEngine;

    /**
     * Constructor backed by a new empty map.
     */
    public JsonObjectImpl(final JsonEngine jsonEngine) {
        // Starts empty and writable; the other constructor keeps the caller's map as is, without
        // copying.
        this(new HashMap<String, Object>(), jsonEngine);
    }

    /**
     * Constructor taking an internal representation.
     * 
     * @param data
     *            the data structure for storing data.
     */
    public JsonObjectImpl(final Map<String, Object> data, final JsonEngine jsonEngine) {
        this.object = data;
        this.jsonEngine = jsonEngine;
    }

    /**
     * Unwraps a {@link JsonValue} into a corresponding java value.
     * 
     * @param value
     *            the JsonValue to unwrap.
     * @return the java value.
     */
    protected static Object unwrap(final JsonValue value) {
        // Converts a wrapper back to a plain Java value for storage; only these implementation
        // classes expose their backing data.
        Object javaValue = null;

        if (value == null) {
            return null;
        } else if (value instanceof JsonObjectImpl) {
            javaValue = ((JsonObjectImpl) value).map();
        } else if (value instanceof JsonString) {
            javaValue = ((JsonString) value).stringValue();
        } else if (value instanceof JsonNumber) {
            javaValue = ((JsonNumber) value).doubleValue();
        } else if (value instanceof JsonArrayImpl) {
            javaValue = ((JsonArrayImpl) value).collection();
        } else if (value instanceof JsonBoolean) {
            javaValue = ((JsonBoolean) value).booleanValue();
        } else if (value instanceof JsonNull) {
            javaValue = null;
        } else {
            // Unknown JsonValue types are silently stored as null.
            javaValue = null;
        }
        return javaValue;
    }

    /**
     * Wraps a java data into a json object.
     * 
     * @param data
     *            the data to convert into json.
     * @return the json data structure.
     */
    protected static JsonValue wrap(final Object data, final JsonEngine jsonEngine) {
        // Java null maps to Java null, never to a JsonNull instance.
        if (data == null) {
            return null;
        }
        if (data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> castedMap = (Map<String, Object>) data;
            return new JsonObjectImpl(castedMap, jsonEngine);
        } else if (data instanceof String) {
            return new JsonStringImpl((String) data);
        } else if (data instanceof Integer) {
            // All numeric boxes become doubles; Short, Byte and BigDecimal are not handled and
            // give null.
            return new JsonNumberImpl(((Integer) data));
        } else if (data instanceof Long) {
            return new JsonNumberImpl(((Long) data));
        } else if (data instanceof Float) {
            return new JsonNumberImpl(((Float) data));
        } else if (data instanceof Double) {
            return new JsonNumberImpl(((Double) data));
        } else if (data instanceof Collection<?>) {
            @SuppressWarnings("unchecked")
            final Collection<Object> castedColl = (Collection<Object>) data;
            return new JsonArrayImpl(castedColl, jsonEngine);
        } else if (data instanceof Boolean) {
            return new JsonBooleanImpl(((Boolean) data));
        } else {
            // Unsupported Java types come back as null, the same as a missing key.
            return null;
        }
    }

    @Override
    public JsonObject isObject() {
        return this;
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

    @Override
    public JsonBoolean isBoolean() {
        return null;
    }

    @Override
    public JsonNumber isNumber() {
        return null;
    }

    @Override
    public JsonValue get(final String name) {
        // A missing key and an explicit null both give null; use containsKey to tell them apart.
        return wrap(object.get(name), jsonEngine);
    }

    @Override
    public Set<String> keySet() {
        // Returns the map's own key view, not a copy.
        return object.keySet();
    }

    @Override
    public boolean containsKey(final String name) {
        return object.containsKey(name);
    }

    @Override
    public JsonObject put(final String name, final JsonValue value) {
        // A null value still adds the key, so containsKey becomes true while get returns null.
        object.put(name, unwrap(value));
        return this;
    }

    /**
     * Returns the internal map representation behind the json object.
     * 
     * @return the internal map representation behind the json object.
     */
    public Map<String, Object> map() {
        return this.object;
    }

    @Override
    public Integer size() {
        return this.object.size();
    }

    @Override
    public String toString() {
        // Never true through the constructors shown unless a null map was passed in.
        if (object == null) {
            return "null";
        }
        return jsonEngine.toJson(this);
    }

    /**
     * Tests equality between two JsonObjects.
     * 
     * @param obj
     *            The object to compare with.
     * @return True if both JsonObjects have the same contents.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so another JsonObject implementation with the same content is never
        // equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final JsonObjectImpl that = (JsonObjectImpl) obj;
        return Objects.equals(this.object, that.object);
    }

    /**
     * Returns the hashcode of the JsonObject.
     * 
     * @return The hashcode of the JsonObject.
     */
    @Override
    public int hashCode() {
        // Kept consistent with equals, which also compares the backing maps.
        return object.hashCode();
    }
}
