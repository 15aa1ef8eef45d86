package com.obletix.client.platform.json;

/**
 * Json String Implementation.
 * 
 * 
 */
public class JsonStringImpl implements JsonString {

    /**
     * The internal string value.
     */
    final String string;

    /**
     * Constructor
     * 
     * @param string
     *            The string representation.
     */
    public JsonStringImpl(final String string) {
        // Null is accepted and kept; toString then prints it inside quotes.
        this.string = string;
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

    /**
     * Tests whether this json value has this type of JSON-type.
     * 
     * @return Returns this value.
     */
    @Override
    public JsonString isString() {
        return this;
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
    public String stringValue() {
        return string;
    }

    /**
     * 
     * @return The string corresponding to the json string.
     */
    @Override
    public String toString() {
        // No escaping is done, so embedded quotes or backslashes give invalid JSON; use the engine
        // to serialise.
        return "\"" + string + "\"";
    }
}
