package com.obletix.client.platform.json;

/**
 * The Engine in charge of the conversion to and from JSON.
 * 
 * 
 */
public interface JsonEngine {

    /**
     * Converts a JSon String value into a {@link JsonValue}.
     * @param jsonString a json string value
     * @return the corresponding data structure
     * @throws JsonException
     */
    JsonValue fromJson(final String jsonString) throws JsonException;

    /**
     * @param <T>
     *            the type of the object to convert.
     * @param jsonString
     *            a String containing the Json representation.
     * @param mapping
     *            The type of the converted object.
     * @return the object of type mapping.
     * @throws JsonException the JsonException.
     */
    <T> T fromJson(String jsonString, Class<T> mapping) throws JsonException;

    /**
     * Converts a given {@link JsonValue} into the corresponding string value.
     * @param jsonValue the json data structure to serialize.
     * @return the json string representation.
     */
    String toJson(final JsonValue jsonValue);

    /**
     * @param node JSON node
     * @param path JSONPath expression
     * @return Returns the value that is at the path in the given structure and null if no such value exists
     * @throws JsonException
     */
    JsonValue jsonPath(JsonValue node, String path) throws JsonException;

    /**
     * Create a new JsonString value. (Use with care)
     * @param value a java String value 
     * @return JsonString whose value is the given one
     */
    JsonString newJsonString(String value);

    /**
     * Create a new, empty JsonObject. (Use with care)
     * @return an empty JsonObject
     */
    JsonObject newJsonObject();

    /**
     * Create a new, empty JsonArray. (Use with care)
     * @return an empty JsonArray
     */
    JsonArray newJsonArray();

    /**
     * Create a new JsonNumber. (Use with care)
     * @param number the number double  as a java double.
     * @return a new instance of a JsonNumber
     */
    JsonNumber newJsonNumber(double number);
}
