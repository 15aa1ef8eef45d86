/*
 * Parses JSON text into plain Java maps, lists, strings, numbers and booleans, and wraps them in
 * the project's value classes. Those values can be written back to text or queried with JSONPath.
 * All three operations share one Jackson mapper, so parsing, path reading and writing treat
 * numbers and containers alike. The private wrap turns plain Java into values. The private unwrap
 * turns values, and plain Java nested inside them, back into fresh plain maps and lists before
 * Jackson or JSONPath see them.
 */
package com.obletix.client.plaform.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.obletix.client.platform.json.JsonArray;
import com.obletix.client.platform.json.JsonArrayImpl;
import com.obletix.client.platform.json.JsonBoolean;
import com.obletix.client.platform.json.JsonBooleanImpl;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonNull;
import com.obletix.client.platform.json.JsonNumber;
import com.obletix.client.platform.json.JsonNumberImpl;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonObjectImpl;
import com.obletix.client.platform.json.JsonString;
import com.obletix.client.platform.json.JsonStringImpl;
import com.obletix.client.platform.json.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON engine on Jackson, with JSONPath on the json-path library. Values are held as plain Java
 * maps, lists, strings, numbers and booleans inside the project's JsonValue classes.
 */
public class JsonEngineImpl implements JsonEngine {

    /**
     * The JSON null; the project's classes have none, and JsonObjectImpl reads a null member as a
     * missing one.
     */
    public static final JsonNull JSON_NULL = new JsonNull() {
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
            // This is the only test here that answers non-null, so JsonUtils.isNull recognises
            // this instance as a JSON null.
            return this;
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
        public String toString() {
            return "null";
        }
    };

    /**
     * Shared with jsonPathConfiguration below, so JSONPath builds its documents from the same
     * kinds of maps, lists and numbers that fromJson produces.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private final Configuration jsonPathConfiguration = Configuration.builder()
            .jsonProvider(new JacksonJsonProvider(objectMapper))
            .mappingProvider(new JacksonMappingProvider(objectMapper))
            .build();

    /**
     * The text must hold exactly one JSON value; anything after it is an error.
     */
    @Override
    public JsonValue fromJson(String jsonString) throws JsonException {
        try {
            // Reading into Object gives maps for objects, lists for arrays, boxed numbers,
            // strings, booleans, and Java null for the text null, which wrap turns into JSON_NULL.
            return wrap(objectMapper.readValue(jsonString, Object.class));
        } catch (Exception e) {
            // Any failure, including the trailing tokens after a first value, becomes a
            // JsonException that keeps only the message text.
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public <T> T fromJson(String jsonString, Class<T> mapping) throws JsonException {
        try {
            // The same mapper is used, so a typed read also rejects text that follows the first
            // value.
            return objectMapper.readValue(jsonString, mapping);
        } catch (Exception e) {
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public String toJson(JsonValue jsonValue) {
        try {
            // Jackson is given plain maps and lists, so whole doubles are written as longs and the
            // wrapper classes never reach the serializer.
            return objectMapper.writeValueAsString(unwrap(jsonValue));
        } catch (Exception e) {
            // toJson declares no checked exception, so a write failure is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A path that matches nothing gives null; an indefinite path (wildcard, deep scan, filter)
     * gives the array of its matches.
     */
    @Override
    public JsonValue jsonPath(JsonValue node, String path) throws JsonException {
        try {
            // unwrap builds new maps and lists, so the matches are read from a copy, and changing
            // a returned object or array leaves the queried node as it was.
            return wrap(JsonPath.using(jsonPathConfiguration).parse(unwrap(node)).read(path));
        } catch (PathNotFoundException e) {
            // A missing path gives Java null, while a path that reaches a JSON null gives
            // JSON_NULL; JsonUtils.isNull treats both as null.
            return null;
        } catch (InvalidPathException e) {
            // Only bad path syntax becomes a JsonException; other runtime exceptions from the
            // library pass through.
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public JsonString newJsonString(String value) {
        return new JsonStringImpl(value);
    }

    @Override
    public JsonObject newJsonObject() {
        return new JsonObjectImpl(this);
    }

    @Override
    public JsonArray newJsonArray() {
        // Each new array gets its own empty list.
        return new JsonArrayImpl(new ArrayList<Object>(), this);
    }

    @Override
    public JsonNumber newJsonNumber(double number) {
        return new JsonNumberImpl(number);
    }

    @SuppressWarnings("unchecked")
    private JsonValue wrap(Object data) {
        // The order of the tests matters: null first, then Map before Collection, and every other
        // Number becomes a double.
        if (data == null) {
            return JSON_NULL;
        } else if (data instanceof Map) {
            return new JsonObjectImpl((Map<String, Object>) data, this);
        } else if (data instanceof Collection) {
            return new JsonArrayImpl((Collection<Object>) data, this);
        } else if (data instanceof Number) {
            return new JsonNumberImpl(((Number) data).doubleValue());
        } else if (data instanceof Boolean) {
            return new JsonBooleanImpl((Boolean) data);
        }
        // Whatever is left, mainly strings, is kept as its text.
        return new JsonStringImpl(data.toString());
    }

    /**
     * Turns a value back into plain Java; whole numbers become longs, so 201 is written as 201 and
     * not as 201.0.
     */
    private Object unwrap(Object value) {
        // The first stage swaps a wrapper for its backing map, collection or double, or returns a
        // scalar at once; JSON_NULL and any other JsonValue become null. The second stage
        // recurses, because members may be wrappers or plain Java.
        if (value instanceof JsonObjectImpl) {
            value = ((JsonObjectImpl) value).map();
        } else if (value instanceof JsonArrayImpl) {
            value = ((JsonArrayImpl) value).collection();
        } else if (value instanceof JsonString) {
            return ((JsonString) value).stringValue();
        } else if (value instanceof JsonNumber) {
            value = ((JsonNumber) value).doubleValue();
        } else if (value instanceof JsonBoolean) {
            return ((JsonBoolean) value).booleanValue();
        } else if (value instanceof JsonValue) {
            return null;
        }
        if (value instanceof Map) {
            // A LinkedHashMap keeps the members in their order, and String.valueOf makes every key
            // a string.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), unwrap(entry.getValue()));
            }
            return map;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(unwrap(item));
            }
            return list;
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // 2.5 fails the rint test and stays a double. Infinity passes rint but is excluded,
            // and NaN never equals itself, so both stay doubles.
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : number;
        }
        // Strings, booleans, integers, longs and null pass through unchanged.
        return value;
    }
}
