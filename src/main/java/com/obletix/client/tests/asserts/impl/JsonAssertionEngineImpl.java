/*
 * Checks a JSON response body against one assertion and writes the outcome onto that assertion
 * instead of throwing. checkBody reads the body blob as text without blocking, and matchJson
 * checks the path and parses the body. It then resolves the path through the JSON engine, builds
 * an expected value from the assertion's value text and hands both to validate, which dispatches
 * on the comparison kind. Comparison goes through loose equals and compare helpers, which are
 * mostly case-insensitive and treat numeric or HTTP-date strings as numbers or dates. Apart from
 * five injected collaborators the class keeps no state; only the assertion passed in is changed.
 */
package com.obletix.client.tests.asserts.impl;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Function;
import com.obletix.client.html.HtmlKit;
import com.obletix.client.net.http.HttpDate;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonUtils;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionTo;
import com.obletix.client.tests.asserts.RegularExpressionEngine;
import com.obletix.client.tests.asserts.ResponseBodyAssertionEngine;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.StringUtils;

import java.util.Date;
import java.util.Objects;

/**
 * Each public entry point changes only the AssertionResultTo it is given: its state, its messages
 * and its actual value. The result of a check is read from that object.
 */
public class JsonAssertionEngineImpl implements ResponseBodyAssertionEngine {

    /**
     * Built once as an HTML anchor and placed in front of many messages, so the messages are HTML;
     * this is why values joined into them first pass through htmlEscape.
     */
    public static final String JSONPATH_DOC_LINK = StringUtils.format("<a href=\"%s\" target=\"_blank\">JSON Path</a>",
            "https://help.example/access/sources/CLOUD/topic?pageid=tester_json_path");

    private final JsonEngine jsonEngine;
    private final RegularExpressionEngine regularExpressionEngine;
    private final HttpDate httpDate;
    private final BlobReader blobReader;
    private final HtmlKit htmlKit;

    public JsonAssertionEngineImpl(JsonEngine jsonEngine, RegularExpressionEngine regularExpressionEngine,
            HttpDate httpDate, BlobReader blobReader, HtmlKit htmlKit) {
        this.jsonEngine = jsonEngine;
        this.regularExpressionEngine = regularExpressionEngine;
        this.httpDate = httpDate;
        this.blobReader = blobReader;
        this.htmlKit = htmlKit;
    }

    /**
     * Returns true only when validate leaves the assertion Ok. Every other outcome is recorded as
     * Error (bad path or path evaluation) or Failure (bad body or mismatch). The evaluated path is
     * used ahead of the raw one when it is not blank.
     */
    private boolean matchJson(String json, AssertionResultTo assertion) {
        // Get selector and validate it
        String stringPath = StringUtils.firstNotBlank(assertion.getEvaluatedPath(), assertion.getPath()).orElse(null);

        // Check path is valid
        if (StringUtils.isBlank(stringPath)) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addErrorMessage(JSONPATH_DOC_LINK + " is required.");
            return false;
        } else if (!stringPath.startsWith("$")) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addErrorMessage("" + stringPath + " is not valid " + JSONPATH_DOC_LINK);
            return false;
        }

        // Read JSON and check values
        try {
            // A null result from the engine counts as invalid JSON; a JsonException thrown here
            // reaches the catch at the end instead.
            JsonValue root = jsonEngine.fromJson(json);

            if (root == null) {
                assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                assertion.addFailureMessage("Response body is not valid Json.");
                return false;
            }

            // Only object or array roots go on; a top-level scalar such as 42 or "text" stops here
            // as a Failure.
            if (root.isObject() == null && root.isArray() == null) {
                assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                assertion.addFailureMessage("Response body is not Json Object.");
                return false;
            }

            // Retrieve the element we are interested in
            JsonValue sourceValue = extract(root, stringPath, assertion);
            // extract reports failure only through the assertion state, so this check is needed to
            // stop early. A null result with no Error just means the path matched nothing.
            if (assertion.getAssertionState() == AssertionResultTo.AssertionState.Error) {
                return false;
            }

            // Get the expected value, parsed as JSON when possible
            JsonValue expectedValue;

            // The evaluated value wins over the raw one and is parsed as JSON when possible. For
            // example "5" becomes a number, "true" a boolean and "[1,2]" an array, while text that
            // will not parse becomes a JSON string.
            String stringValue = StringUtils.firstNotBlank(assertion.getEvaluatedValue(), assertion.getValue()).orElse(null);
            if (!StringUtils.isBlank(stringValue)) {
                try {
                    expectedValue = jsonEngine.fromJson(stringValue);
                } catch (JsonException e) {
                    // For Contains, a comma-separated list that does not parse on its own is
                    // retried wrapped in brackets. For example "1, 2" becomes the array [1, 2], so
                    // the comparison gets an array rather than one string.
                    if (assertion.getComparison() == AssertionTo.Comparison.Contains && stringValue.contains(",")) {
                        try {
                            expectedValue = jsonEngine.fromJson("[" + stringValue + "]");
                        } catch (JsonException je) {
                            expectedValue = jsonEngine.newJsonString(stringValue);
                        }
                    } else {
                        expectedValue = jsonEngine.newJsonString(stringValue);
                    }
                }
            } else {
                // A blank expected value becomes the empty JSON string, not null, so Equals
                // against a blank value compares with "".
                expectedValue = jsonEngine.newJsonString("");
            }

            // An explicit JSON null is turned into Java null, so validate treats a null target the
            // same as a missing one. An expected value of "null" likewise ends up as Java null.
            if (sourceValue != null && sourceValue.isNull() != null) {
                sourceValue = null;
            }
            if (expectedValue != null && expectedValue.isNull() != null) {
                expectedValue = null;
            }

            // Overwrites the actual value that extract recorded. Because this runs after the null
            // normalisation, a missing or JSON-null target is shown as an empty string.
            assertion.setActualValue(FunctionalUtils.ifNotNull(sourceValue, new Function<JsonValue, String>() {
                @Override
                public String apply(final JsonValue safeSourceValue) {
                    return safeSourceValue.toString();
                }
            }, ""));

            // validate returns a boxed Boolean, so a null result is mapped to false.
            Boolean validated = validate(assertion, sourceValue, expectedValue);
            return validated != null ? validated : false;
        } catch (Throwable e) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
            assertion.addFailureMessage("Response body is not valid JSON. [" + htmlKit.escape(e.getMessage()) + "]");
        }
        return false;
    }

    /**
     * Sets the assertion state for one comparison kind and returns whether it ended Ok. A null
     * sourceValue or expectedValue here means missing or JSON null, as normalised by matchJson.
     */
    public Boolean validate(final AssertionResultTo assertion, final JsonValue sourceValue,
            final JsonValue expectedValue) {
        switch (assertion.getComparison()) {
            // Any type-mismatch warning is added first; the verdict then comes from the loose
            // equals, which ignores case and may unwrap a one-element source array.
            case Equals:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (equals(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Expected sourceValue: " + htmlEscape(expectedValue, "null") +
                            " but was: " + htmlEscape(sourceValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            case DoesNotEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (!equals(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value: " + htmlEscape(sourceValue, "null") + " is the same.");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            // Since matchJson maps JSON null to Java null, a target that exists but holds null
            // also fails Exists.
            case Exists:
                if (sourceValue != null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            case DoesNotExist:
                if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(
                            JSONPATH_DOC_LINK + " target exists, " + htmlEscape(sourceValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            // Only strings, arrays and objects can be searched. A null, number or boolean source
            // gives Error with a warning, not Failure, so it is reported as a bad assertion rather
            // than a mismatch.
            case Contains:
                if (sourceValue != null && sourceValue.isNull() == null &&
                        sourceValue.isNumber() == null && sourceValue.isBoolean() == null) {
                    if (JsonUtils.contains(sourceValue, expectedValue)) {
                        assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                    } else {
                        assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) +
                                " does not contain " + htmlEscape(expectedValue, "null") + ".");
                    }
                    return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
                } else {
                    assertion
                            .addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_CONTAINS_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
                    return false;
                }
            // Case-insensitive substring test on the text forms. A missing source gets the "does
            // not exist" message; a missing expected value gets the "does not contain" message.
            case LegacyContains:
                if (sourceValue != null && expectedValue != null && legacyContains(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) +
                            "&gt; does not contain &lt;" + htmlEscape(expectedValue, "null") + "&gt;.");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            // Uses the same type gate as Contains, and the result is the inverse of
            // JsonUtils.contains.
            case DoesNotContain:
                if (sourceValue != null && sourceValue.isNull() == null &&
                        sourceValue.isNumber() == null && sourceValue.isBoolean() == null) {
                    if (expectedValue != null && !JsonUtils.contains(sourceValue, expectedValue)) {
                        assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                    } else if (expectedValue != null) {
                        assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " contains " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                    return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
                } else {
                    assertion.addWarningMessage(
                            AssertionEngineImpl.WARNING_MESSAGE_DOES_NOT_CONTAIN_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
                    return false;
                }
            // The order comes from compare. A missing source gives the "does not exist" message,
            // while a missing expected value falls to the generic "not less than" message.
            case Less:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) < 0) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not less than " +
                            htmlEscape(expectedValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            case LessOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) <= 0) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not less or equal to " +
                            htmlEscape(expectedValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            case Greater:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) > 0) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not greater than " +
                            htmlEscape(expectedValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            case GreateOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) >= 0) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
                } else if (sourceValue == null) {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage(JSONPATH_DOC_LINK + " target does not exist or is a null.");
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                    assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not greater or equal to " +
                            htmlEscape(expectedValue, "null") + ".");
                }
                return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
            // The three length cases differ only in the predicate and the message template. They
            // break out to the final return, which reads the state set by checkLength.
            case LengthLessThanOrEqual:
                checkLength(assertion, sourceValue, expectedValue, AssertionEngineImpl.ERROR_MESSAGE_LENGTH_LESS_OR_EQUAL,
                        new BiFunction<Integer, Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength) {
                                return actualLength <= expectedLength;
                            }
                        });
                break;
            case LengthEqual:
                checkLength(assertion, sourceValue, expectedValue, AssertionEngineImpl.ERROR_MESSAGE_LENGTH,
                        new BiFunction<Integer, Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength) {
                                return Objects.equals(actualLength, expectedLength);
                            }
                        });
                break;
            case LengthGreaterThanOrEqual:
                checkLength(assertion, sourceValue, expectedValue,
                        AssertionEngineImpl.ERROR_MESSAGE_LENGTH_GREATER_OR_EQUAL,
                        new BiFunction<Integer, Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength) {
                                return actualLength >= expectedLength;
                            }
                        });
                break;
            // The expected value is only type-checked here. The helper receives the assertion
            // itself together with the source's string form, so it reads the pattern from the
            // assertion.
            case Matches:
                if (JsonUtils.isString(expectedValue)) {
                    AssertionEngineImpl.checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion,
                            JsonUtils.getString(sourceValue));
                } else {
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
                    assertion.addWarningMessage("Expected value should be a valid regex.");
                }
                break;
            // Comparison kinds not listed leave the state untouched, so the final return reflects
            // whatever state the assertion already had.
            default:
                // Do nothing
        }
        return AssertionResultTo.AssertionState.Ok == assertion.getAssertionState();
    }

    /**
     * Check if value1 contains value2, case INSENSITIVE.
     *
     * @param value1 value to search in
     * @param value2 value to search for
     */
    @Deprecated
    private boolean legacyContains(JsonValue value1, JsonValue value2) {
        if (value1 != null && value2 != null) {
            // Get strings values
            String s1 = value1.isString() != null ? value1.isString().stringValue() : value1.toString();
            String s2 = value2.isString() != null ? value2.isString().stringValue() : value2.toString();
            if (s1 != null && s2 != null) {
                // Remove case
                s1 = s1.toLowerCase();
                s2 = s2.toLowerCase();
                // Check if s1 contains s2
                return s1.contains(s2);
            }
        }
        return false;
    }

    private void checkLength(AssertionResultTo assertion, JsonValue sourceValue, JsonValue expectedValue,
            String errorMessageLength,
            BiFunction<Integer, Integer, Boolean> test) {
        // getSize returns -1 for values that have no length, and this is turned into an Error with
        // a warning rather than a Failure.
        int actualLength = getSize(sourceValue);
        if (actualLength == -1) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_LENGTH_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
            return;
        }

        // The expected length must have parsed as a JSON number; a value such as "3" does, because
        // matchJson tries JSON parsing first.
        if (expectedValue == null || expectedValue.isNumber() == null) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_LENGTH_EXPECTED_INTEGER);
            return;
        }
        // The cast truncates toward zero, so an expected length of 2.9 is checked as 2.
        int expectedLength = (int) expectedValue.isNumber().doubleValue();

        if (test.apply(actualLength, expectedLength)) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Ok);
        } else {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
            // The template is filled with the expected length first and the actual length second.
            assertion.addFailureMessage(StringUtils.format(errorMessageLength, expectedLength, actualLength));
        }
    }

    /**
     * Arrays count elements, objects count keys and strings count characters. Nulls, numbers,
     * booleans and anything else give -1.
     */
    private int getSize(JsonValue sourceValue) {
        if (JsonUtils.isNull(sourceValue)) {
            return -1;
        }
        if (JsonUtils.isArray(sourceValue)) {
            return sourceValue.isArray().size();
        }
        if (JsonUtils.isObject(sourceValue)) {
            return sourceValue.isObject().keySet().size();
        }
        if (JsonUtils.isString(sourceValue)) {
            return sourceValue.isString().stringValue().length();
        }
        return -1;
    }

    /**
     * A null value gives the supplied default. The one-argument form passes a null default, which
     * string concatenation then prints as "null".
     */
    private String htmlEscape(JsonValue value, String defaultValue) {
        return value == null ? defaultValue : htmlKit.escape(value.toString());
    }

    private String htmlEscape(JsonValue value) {
        return htmlEscape(value, null);
    }

    /**
     * Uses JsonPath to extract the element at the given path in the given JSON document.
     *
     * @param root document in which we wan't to extract the element
     * @param selector the json path expression
     * @param assertion A non null assertion to store errors into.
     */
    private JsonValue extract(JsonValue root, String selector, AssertionResultTo assertion) {
        // A path that matches nothing records "null" as the actual value, which matchJson later
        // replaces. Any exception from path evaluation becomes an Error, and null is returned,
        // which the caller tells apart by the state.
        try {
            JsonValue jsonValue = jsonEngine.jsonPath(root, selector);
            assertion.setActualValue(FunctionalUtils.ifNotNull(jsonValue, new Function<JsonValue, String>() {
                @Override
                public String apply(final JsonValue jsonValue) {
                    return jsonValue.toString();
                }
            }, "null"));
            return jsonValue;
        } catch (Throwable e) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addErrorMessage(JSONPATH_DOC_LINK + " cannot be evaluated.");
            assertion.addError(e);
            return null;
        }
    }

    /**
     * True only when both values are of the same one of the six JSON kinds.
     */
    private boolean haveSameType(JsonValue value1, JsonValue value2) {
        return areNullValues(value1, value2) || areBooleanValues(value1, value2) ||
                areNumberValues(value1, value2) || areArrayValues(value1, value2) ||
                areObjectValues(value1, value2) || areStringValues(value1, value2);
    }

    /**
     * Checks the kinds in a fixed order and returns null if the value reports none of them.
     */
    private String getType(JsonValue value) {
        if (value.isNull() != null) {
            return "null";
        } else if (value.isArray() != null) {
            return "array";
        } else if (value.isBoolean() != null) {
            return "boolean";
        } else if (value.isNumber() != null) {
            return "number";
        } else if (value.isString() != null) {
            return "string";
        } else if (value.isObject() != null) {
            return "object";
        }
        return null;
    }

    /**
     * Adds only a warning and never changes the state; it is skipped when either side is missing.
     * For example, a number source with an expected "abc" string adds the warning.
     */
    private void warnUserTypesDiffer(final AssertionResultTo assertion, final JsonValue value,
            final JsonValue expected) {
        if (expected == null || value == null) {
            return;
        }

        if (!haveSameType(value, expected)) {
            assertion.addWarningMessage("Assertion compares values as strings " +
                    "(<a href=\"https://en.wikipedia.org/wiki/Lexicographical_order\" target=\"_blank\">lexicographically</a>) since " +
                    htmlEscape(value) + " and " +
                    htmlEscape(expected, "null") + " have different types " +
                    "(" + htmlEscape(value) + " has type \"" + getType(value) + "\" and " +
                    htmlEscape(expected, "null") + " has type \"" + getType(expected) + "\")");
        }

    }

    /**
     * Orders two values, with missing values before present ones and two missing values equal.
     * Values of the same kind use a kind-specific rule; everything else falls through to a
     * case-insensitive text comparison.
     */
    public int compare(JsonValue value1, JsonValue value2) {
        boolean equals;
        // Handle null values
        if (value1 == null && value2 == null) {
            return 0;
        } else if (value1 == null) {
            return -1;
        } else if (value2 == null) {
            return 1;
        } else if (areNullValues(value1, value2)) {
            return 0;
        } else if (areBooleanValues(value1, value2)){
            if (value1.isBoolean().booleanValue() == value2.isBoolean().booleanValue()) {
                return 0;
            } else {
                // For booleans, false sorts before true.
                return value1.isBoolean().booleanValue() ? 1 : -1;
            }

        } else if (areNumberValues(value1, value2)) {
            if (value1.isNumber().doubleValue() == value2.isNumber().doubleValue()) {
                return 0;
            } else {
                return value1.isNumber().doubleValue() > value2.isNumber().doubleValue() ? 1 : -1;
            }
        // Handle arrays
        } else if (areArrayValues(value1, value2)) {
            // Arrays are ordered by size first. Equal-size arrays return 0 only when every element
            // is loosely equal; otherwise they fall through to the text comparison at the end.
            if (value1.isArray().size() < value2.isArray().size()) {
                return -1;
            } else if (value1.isArray().size() > value2.isArray().size()) {
                return 1;
            }
            equals = true;
            for (int i = 0; i < value1.isArray().size(); i++) {
                equals = equals(value1.isArray().get(i), value2.isArray().get(i));
                if (!equals) {
                    break;
                }
            }
            if (equals) {
                return 0;
            }
        // Handle objects
        } else if (areObjectValues(value1, value2)) {
            // Objects follow the same rule using their key counts. Equal counts with a differing
            // key or value fall through to the text comparison.
            if (value1.isObject().keySet().size() < value2.isObject().keySet().size()) {
                return -1;
            } else if (value1.isObject().keySet().size() > value2.isObject().keySet().size()) {
                return 1;
            }
            equals = true;
            for (String key : value1.isObject().keySet()) {
                equals = value2.isObject().containsKey(key) &&
                        equals(value1.isObject().get(key), value2.isObject().get(key));
                if (!equals) {
                    break;
                }
            }
            if (equals) {
                return 0;
            }
        // Handle strings
        } else if (areStringValues(value1, value2)) {
            String s1 = value1.isString().stringValue();
            String s2 = value2.isString().stringValue();
            /* It the string is a number, then consider it as a number */
            try {
                // Numeric text is compared as whole numbers first, so "10" is greater than "9",
                // although as plain text "1" sorts before "9".
                Long l1 = Long.valueOf(s1);
                Long l2 = Long.valueOf(s2);
                if (l1 != null && l2 != null) {
                    return l1.compareTo(l2);
                }
            } catch (Exception ignored) {
            }

            try {
                // When either side is not a whole number, both are tried as decimals; "2.5"
                // against "10" fails the whole-number parse and then compares 2.5 < 10.
                Double d1 = Double.valueOf(s1);
                Double d2 = Double.valueOf(s2);
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
            } catch (Exception ignored) {
            }

            /* It the string is a date, then consider it as a date */
            Date d1 = httpDate.valueOf(s1);
            Date d2 = httpDate.valueOf(s2);
            // Both strings must parse as HTTP dates to be compared in time. If either fails, a
            // case-insensitive text comparison decides.
            if (d1 != null && d2 != null) {
                return d1.compareTo(d2);
            }

            /* Otherwise consider its just a string... */
            return s1.compareToIgnoreCase(s2);
        }
        // Otherwise compare everything as strings (Using a puzzled {@code toString()} instead of {@code stringValue()} for objects).
        String s1 = value1.isString() != null ? value1.isString().stringValue() : value1.toString();
        String s2 = value2.isString() != null ? value2.isString().stringValue() : value2.toString();

        // Reached by values of mixed kinds and by unequal arrays or objects of the same size. For
        // example, number 5 against string "abc" compares their text without regard to case.
        return (s1 != null && s2 != null) ? s1.compareToIgnoreCase(s2) : (s1 == null ? -1 : 1);
    }

    /**
     * Each are* helper relies on the accessor convention used throughout: isString(), isNumber()
     * and the rest return non-null only when the value is of that kind. The helpers are true only
     * when both sides are of that kind.
     */
    private boolean areStringValues(JsonValue value1, JsonValue value2) {
        return value1.isString() != null && value2.isString() != null;
    }

    private boolean areObjectValues(JsonValue value1, JsonValue value2) {
        return value1.isObject() != null && value2.isObject() != null;
    }

    private boolean areArrayValues(JsonValue value1, JsonValue value2) {
        return value1.isArray() != null && value2.isArray() != null;
    }

    private boolean areNumberValues(JsonValue value1, JsonValue value2) {
        return value1.isNumber() != null && value2.isNumber() != null;
    }

    private boolean areBooleanValues(JsonValue value1, JsonValue value2) {
        return value1.isBoolean() != null && value2.isBoolean() != null;
    }

    private boolean areNullValues(JsonValue value1, JsonValue value2) {
        return value1.isNull() != null && value2.isNull() != null;
    }

    /**
     * Loose equality: two missing values are equal to each other and never to a present value. The
     * check recurses through arrays and objects, and each level may unwrap a one-element source
     * array.
     */
    private boolean equals(JsonValue sourceValue, JsonValue expectedValue) {
        if (sourceValue == null || expectedValue == null) {
            return sourceValue == null && expectedValue == null;
        }

        // Unwrapping happens before the kind checks, so a source of ["ok"] equals an expected
        // "ok"; an expected array disables this.
        sourceValue = unwrapFirstArrayElementIfTypeMismatch(sourceValue, expectedValue);

        if (areNullValues(sourceValue, expectedValue)) {
            return true;
        }
        if (areBooleanValues(sourceValue, expectedValue)) {
            return sourceValue.isBoolean().booleanValue() == expectedValue.isBoolean().booleanValue();
        }
        if (areNumberValues(sourceValue, expectedValue)) {
            // Numbers are compared as doubles, so 1 and 1.0 are equal.
            return (sourceValue.isNumber().doubleValue() == expectedValue.isNumber().doubleValue());
        }
        if (areArrayValues(sourceValue, expectedValue)) {
            // Arrays must match in length and element by element, in the same order.
            if (Objects.equals(sourceValue.isArray().size(), expectedValue.isArray().size())) {
                for (int i = 0; i < sourceValue.isArray().size(); i++) {
                    if (!equals(sourceValue.isArray().get(i), expectedValue.isArray().get(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (areObjectValues(sourceValue, expectedValue)) {
            // Objects need the same key count and a loosely equal value for every key; the order
            // of keys does not matter.
            if (sourceValue.isObject().keySet().size() == expectedValue.isObject().keySet().size()) {
                for (String key : sourceValue.isObject().keySet()) {
                    if (!(expectedValue.isObject().containsKey(key) &&
                            equals(sourceValue.isObject().get(key), expectedValue.isObject().get(key)))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (areStringValues(sourceValue, expectedValue)) {
            String s1 = sourceValue.isString().stringValue();
            String s2 = expectedValue.isString().stringValue();

            // We try to parse Date that can be format with some special format (ex: RFC1123 is a http date)
            Date d1 = httpDate.valueOf(s1);
            Date d2 = httpDate.valueOf(s2);

            // Two strings that parse as the same HTTP date are equal even when written in
            // different formats.
            if (d1 != null && d2 != null) {
                return d1.equals(d2);
            }

            // Other strings are compared ignoring case, so "OK" equals "ok".
            return s1.equalsIgnoreCase(s2);
        }

        // Values of mixed kinds are compared by their text, so a number and a string with the same
        // text are equal.
        String s1 = sourceValue.isString() != null ? sourceValue.isString().stringValue() : sourceValue.toString();
        String s2 = expectedValue.isString() != null ? expectedValue.isString().stringValue() : expectedValue.toString();

        return s1 != null && s2 != null && s1.equalsIgnoreCase(s2);
    }

    /**
     * Handles the case where we have an array as a source value that contains only one element
     * but the expectedValue value is not an array.
     *
     * Example:
     *   sourceValue = `[ "toto"]` will be unwrapped into `"toto"`
     *   expectedValue = `["titi", 1234, ...]` won't be unwrapped
     *
     * @param sourceValue
     * @param expectedValue
     * @return unwrapped value
     */
    private JsonValue unwrapFirstArrayElementIfTypeMismatch(final JsonValue sourceValue, final JsonValue expectedValue) {
        // Unwraps only when the source is an array of exactly one element and the expected value
        // is not an array; a two-element source is left as it is.
        if (sourceValue.isArray() != null && sourceValue.isArray().size() == 1 && expectedValue.isArray() == null) {
            return sourceValue.isArray().get(0);
        }

        return sourceValue;
    }

    /**
     * Tries to validate the response for the given assertion.
     */
    @Override
    public Promise<Void> checkBody(final AssertionResultTo assertion, final HttpResponseTo response) {
        // With no response the promise resolves at once and the assertion is left as it was.
        if (response == null) {
            return Promises.of();
        }

        // This early check looks only at the raw path; matchJson later prefers the evaluated path
        // when one is present.
        if (StringUtils.isBlank(assertion.getPath())) {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
            assertion.addErrorMessage(JSONPATH_DOC_LINK + " is required.");
            return Promises.of();
        }

        // A body must have a blob of non-zero size; anything else is a synchronous Failure.
        if (response.getBody() != null && response.getBody().getBlob() != null && response.getBody().getBlob().size() > 0) {
            // The deferred is resolved from both reader callbacks, so the returned promise
            // completes whether the read succeeds or fails.
            final Deferred<Void> deferred = new DeferredImpl<>();

            blobReader.readAsText(response.getBody().getBlob(), new BlobReader.Handler<String>() {
                @Override
                public void onLoaded(String responseBodyAsText) {
                    // Text that is blank after reading is treated as a non-JSON body rather than
                    // passed to the parser.
                    if (!StringUtils.isBlank(responseBodyAsText)) {
                        matchJson(responseBodyAsText, assertion);
                    } else {
                        assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
                        assertion.addFailureMessage("Response body is not JSON.");
                    }
                    deferred.resolve();
                }

                @Override
                public void onError(Object error) {
                    // A read error is recorded on the assertion as an Error, and the promise
                    // still resolves rather than rejects.
                    assertion.setAssertionState(AssertionResultTo.AssertionState.Error);
                    // The reader's error object is cast to Throwable before it is recorded on the
                    // assertion.
                    assertion.addError((Throwable) error);
                    deferred.resolve();
                }
            });

            // Returned before the read finishes, so callers must wait on this promise before
            // reading the assertion's final state.
            return deferred.promise();
        } else {
            assertion.setAssertionState(AssertionResultTo.AssertionState.Failure);
            assertion.addFailureMessage("Response body does not exist.");
            return Promises.of();
        }
    }

}
