package com.obletix.client.platform.json;

import java.math.BigDecimal;

/**
 * Json Number Implementation.
 * 
 * 
 */
public class JsonNumberImpl implements JsonNumber {

    /**
     * The internal java double value.
     */
    final double number;

    /**
     * Constructor taking the corresponding number as a java double.
     * 
     * @param number
     *            the corresponding number as a java double.
     */
    public JsonNumberImpl(final double number) {
        // Integers are kept as doubles, so long values beyond 2^53 lose precision.
        this.number = number;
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

    @Override
    public JsonBoolean isBoolean() {
        return null;
    }

    /**
     * Tests whether this json value has this type of JSON-type.
     * 
     * @return Returns this value.
     */
    @Override
    public JsonNumber isNumber() {
        return this;
    }

    @Override
    public double doubleValue() {
        return number;
    }

    /**
     * 
     * @return A string representation of the json number value.
     */
    @Override
    public String toString() {
        // The shortest decimal of the double is printed without trailing zeros, so 0.1 appears as
        // "0.1" and 3.0 as "3".
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}
