package com.obletix.client.platform.json;

/**
 * Null-safe tests on JSON values; a Java null counts as a JSON null.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static boolean isNull(JsonValue value) {
        // A Java null and a JsonNull both count as null; isString, isArray and isObject return
        // false for both.
        return value == null || value.isNull() != null;
    }

    public static boolean isString(JsonValue value) {
        return value != null && value.isString() != null;
    }

    public static boolean isArray(JsonValue value) {
        return value != null && value.isArray() != null;
    }

    public static boolean isObject(JsonValue value) {
        return value != null && value.isObject() != null;
    }

    /**
     * The raw text of a string, the JSON text of any other value, null for null.
     */
    public static String getString(JsonValue value) {
        if (isNull(value)) {
            return null;
        }
        // Numbers give their toString text, so with JsonNumberImpl the value 3.0 gives "3".
        return isString(value) ? value.isString().stringValue() : value.toString();
    }

    /**
     * A string contains the text of the expected value; an array contains the expected value as
     * one of its elements, or each element of an expected array; an object contains each member of
     * an expected object, or a key named by an expected string.
     */
    public static boolean contains(JsonValue source, JsonValue expected) {
        if (isString(source)) {
            String expectedText = getString(expected);
            // A non-string expected value is matched by its text: source "a1b" contains the number
            // 1, since 1 prints as "1". A null expected value gives false.
            return expectedText != null && source.isString().stringValue().contains(expectedText);
        }
        if (isArray(source)) {
            if (isArray(expected)) {
                // Every element of the expected array must be found, so an empty expected array is
                // contained in any array.
                for (int i = 0; i < expected.isArray().size(); i++) {
                    if (!arrayContains(source.isArray(), expected.isArray().get(i))) {
                        return false;
                    }
                }
                return true;
            }
            return arrayContains(source.isArray(), expected);
        }
        if (isObject(source)) {
            if (isObject(expected)) {
                // An empty expected object is contained in any object; a member that is present
                // with a null value matches an expected null.
                for (String key : expected.isObject().keySet()) {
                    if (!source.isObject().containsKey(key)
                            || !sameValue(source.isObject().get(key), expected.isObject().get(key))) {
                        return false;
                    }
                }
                return true;
            }
            // Any other expected type, such as a number or an array, gives false.
            return isString(expected) && source.isObject().containsKey(expected.isString().stringValue());
        }
        // A number, boolean or null as the source contains nothing.
        return false;
    }

    private static boolean arrayContains(JsonArray array, JsonValue expected) {
        for (int i = 0; i < array.size(); i++) {
            if (sameValue(array.get(i), expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(JsonValue left, JsonValue right) {
        if (isNull(left) || isNull(right)) {
            // Two nulls are equal; a null and a non-null value never are.
            return isNull(left) && isNull(right);
        }
        if (left.isNumber() != null && right.isNumber() != null) {
            // Numbers compare by double value, so 1 and 1.0 are equal.
            return left.isNumber().doubleValue() == right.isNumber().doubleValue();
        }
        if (isArray(left) && isArray(right)) {
            if (!left.isArray().size().equals(right.isArray().size())) {
                return false;
            }
            for (int i = 0; i < left.isArray().size(); i++) {
                if (!sameValue(left.isArray().get(i), right.isArray().get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (isObject(left) && isObject(right)) {
            // Equal key sets plus contains in one direction make the two objects equal member by
            // member.
            return left.isObject().keySet().equals(right.isObject().keySet()) && contains(left, right);
        }
        if (left.isBoolean() != null && right.isBoolean() != null) {
            return left.isBoolean().booleanValue() == right.isBoolean().booleanValue();
        }
        // Values of different types are never equal, so the number 1 and the string "1" differ.
        return isString(left) && isString(right)
                && left.isString().stringValue().equals(right.isString().stringValue());
    }
}
