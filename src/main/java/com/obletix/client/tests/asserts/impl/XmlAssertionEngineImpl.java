/*
 * Checks an HTTP response body against an XPath assertion and records the verdict, messages and
 * actual value on the AssertionResultTo it is given. checkBody validates the inputs and reads the
 * body blob as text asynchronously. Once the text arrives, matchXml evaluates the XPath and
 * dispatches on the assertion's comparison. Scalar XPath results are coerced and passed to
 * validate, while node-set results are first flattened to whitespace-normalized strings. validate,
 * equals, compare and the contains helpers share one set of type rules: Boolean, Double, String
 * and Collection values compare natively by type, and mixed types fall back to case-insensitive
 * text, with user-facing messages built as HTML and embedded values escaped through htmlKit.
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
import com.obletix.client.platform.XPathApi;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.platform.xml.XmlNode;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionResultTo.AssertionState;
import com.obletix.client.tests.asserts.RegularExpressionEngine;
import com.obletix.client.tests.asserts.ResponseBodyAssertionEngine;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no per-assertion state; every result is written to the AssertionResultTo passed into each
 * call. The unchecked suppression covers the raw Collection and HashSet casts used by the
 * collection comparisons.
 */
@SuppressWarnings({"unchecked", "Convert2MethodRef"})
public class XmlAssertionEngineImpl
        implements ResponseBodyAssertionEngine
{
    // HTML anchor fragment placed at the start of XPath-related messages; it is concatenated as
    // is, while the user values around it are escaped.
    public static final String XPATH_DOC_LINK = StringUtils
            .format("<a href=\"%s\" target=\"_blank\">XPath 1.0</a>",
                    "https://docs.vendor.example/topic?pageid=tester_xpath");

    // Evaluates XPath expressions against the body text; any Throwable it raises is reported as an
    // invalid expression.
    private final XPathApi xPathApi;
    // Used only by the Matches comparison.
    private final RegularExpressionEngine regularExpressionEngine;
    // Parses strings as HTTP dates so that equals and compare can treat two date strings as
    // instants; a null from valueOf means the text is not a date.
    private final HttpDate httpDate;
    // Reads the response blob asynchronously, which is why checkBody returns a promise.
    private final BlobReader blobReader;
    // Escapes every value embedded in messages and is also handed to the shared regular-expression
    // check.
    private final HtmlKit htmlKit;

    public XmlAssertionEngineImpl(XPathApi xPathApi,
            RegularExpressionEngine regularExpressionEngine, HttpDate httpDate, BlobReader blobReader,
            HtmlKit htmlKit)
    {
        this.xPathApi = xPathApi;
        this.regularExpressionEngine = regularExpressionEngine;
        this.httpDate = httpDate;
        this.blobReader = blobReader;
        this.htmlKit = htmlKit;
    }

    // Every synchronous exit (null response, blank path, missing or empty body) returns an already
    // completed promise; only the blob read returns a deferred one. A null response leaves the
    // assertion untouched. Only the raw path is checked here, while matchXml later prefers the
    // evaluated path.
    @Override
    public Promise<Void> checkBody(final AssertionResultTo assertion, HttpResponseTo response)
    {
        if (response == null) {
            return Promises.of();
        }
        if (StringUtils.isBlank(assertion.getPath())) {
            assertion.setAssertionState(AssertionState.Error);
            assertion.addErrorMessage(XPATH_DOC_LINK + " is required.");
            return Promises.of();
        }
        // A body counts as present only when body, blob and a positive blob size all exist, so a
        // zero-byte blob takes the "does not exist" failure branch below.
        if (response.getBody() != null && response.getBody().getBlob() != null &&
                response.getBody().getBlob().size() > 0) {
            // Resolved in onLoaded and in onError, after the assertion has been updated, so the
            // caller sees the finished verdict when the promise completes.
            final Deferred<Void> deferred = new DeferredImpl<>();
            blobReader.readAsText(response.getBody().getBlob(),
                    new BlobReader.Handler<String>()
                    {
                        @Override
                        public void onLoaded(String responseBodyAsText)
                        {
                            // Blank text, for example only whitespace, is reported as not XML
                            // without evaluating the XPath. Non-blank text is stored as the actual
                            // value before matching, so it is kept even when the XPath later
                            // fails.
                            if (!StringUtils.isBlank(responseBodyAsText)) {
                                assertion.setActualValue(responseBodyAsText);
                                // The boolean returned by matchXml is not used; callers read the
                                // outcome from the assertion state.
                                matchXml(responseBodyAsText, assertion);
                            }
                            else {
                                assertion.setAssertionState(AssertionState.Failure);
                                assertion.addFailureMessage("Response body is not XML.");
                            }
                            deferred.resolve();
                        }


                        @Override
                        public void onError(Object error)
                        {
                            // A read error is recorded on the assertion as an Error and the
                            // promise still resolves.
                            assertion.setAssertionState(AssertionState.Error);
                            // The handler's error must be a Throwable for this cast to succeed.
                            assertion.addError((Throwable) error);
                            deferred.resolve();
                        }
                    });
            return deferred.promise();
        }
        else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response body does not exist.");
            return Promises.of();
        }
    }

    // Maps each node matched by the XPath to its serialized form, in the order getMatchingNodes
    // returns them; an empty result gives an empty list.
    private static List<String> xpathMatchesAsStringList(XPathResult xpathResult)
    {
        Collection<XmlNode> sourceNodes = xpathResult.getMatchingNodes();
        return Sequence.of(sourceNodes).map(new Function<XmlNode, String>()
        {
            @Override
            public String apply(XmlNode n)
            {
                // Trims the node text and strips whitespace after each '>' and before each '<' so
                // indentation does not affect comparisons. For example, "<a>\n  <b/></a>" becomes
                // "<a><b/></a>".
                return n.toString().trim().replaceAll(">\\s*", ">").replaceAll("\\s*<", "<");
            }
        }).toList();
    }

    // Formats matches for display. A single node is returned bare, while zero or several are
    // joined inside brackets, so two nodes "<a/>" and "<b/>" give "[<a/>, <b/>]" and no match
    // gives "[]".
    public static String xmlNodesAsString(XPathResult xpathResult)
    {
        List<String> nodesAsString = xpathMatchesAsStringList(xpathResult);
        return nodesAsString.size() == 1 ?
                nodesAsString.get(0) :
                StringUtils.format("[%s]", StringUtils.joiner(nodesAsString).joinWith(", "));
    }

    // Expects non-blank body text. The verdict is always recorded on the assertion; the boolean
    // result mirrors it on the Exists, DoesNotExist and scalar paths.
    private boolean matchXml(String xml, AssertionResultTo assertion)
    {
        // The evaluated path is used when it is not blank, otherwise the raw path; when both are
        // blank the assertion becomes an Error.
        String xpathSelector = StringUtils
                .firstNotBlank(assertion.getEvaluatedPath(), assertion.getPath())
                .orElse(null);
        if (StringUtils.isBlank(xpathSelector)) {
            assertion.setAssertionState(AssertionState.Error);
            assertion.addErrorMessage(XPATH_DOC_LINK + " is required.");
            return false;
        }
        XPathResult xPathResult;
        // Any Throwable from evaluation, such as a syntax error in the expression, is reported as
        // an invalid XPath instead of propagating. The expression is escaped because it is echoed
        // in HTML.
        try {
            xPathResult = xPathApi.evaluateXpath(xpathSelector, xml);
        }
        catch (Throwable e) {
            assertion.setAssertionState(AssertionState.Error);
            assertion.addErrorMessage("'" + htmlEscape(xpathSelector) + "' is not valid " + XPATH_DOC_LINK);
            return false;
        }
        // Exists and DoesNotExist are decided here from isEmpty alone and never reach validate;
        // every other comparison needs a known result type.
        switch (assertion.getComparison()) {
            case Exists:
                if (!xPathResult.isEmpty()) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                }
                return AssertionState.Ok == assertion.getAssertionState();
            case DoesNotExist:
                if (xPathResult.isEmpty()) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target exists, " +
                            htmlEscape(xPathResult, "null") + ".");
                }
                return AssertionState.Ok == assertion.getAssertionState();
            default:
                // Comparisons beyond existence need a typed result, so an unknown type is an Error
                // rather than a Failure.
                if (xPathResult.getResultType() == null) {
                    assertion.setAssertionState(AssertionState.Error);
                    assertion.addErrorMessage("Unknown XPath result type.");
                    return false;
                }
                // The evaluated value is used when it is not blank, otherwise the raw value; null
                // when both are blank.
                String stringValue = StringUtils.firstNotBlank(assertion.getEvaluatedValue(), assertion.getValue()).orElse(null);
                if (xPathResult.getResultType() == XPathResult.XPathResultType.String ||
                        xPathResult.getResultType() == XPathResult.XPathResultType.Boolean ||
                        xPathResult.getResultType() == XPathResult.XPathResultType.Number) {
                    // The expected value starts as the raw string and is converted only when the
                    // XPath produced a number or boolean, so that like types meet in equals and
                    // compare.
                    Object expectedValue = stringValue;
                    Object sourceValue = null;
                    switch (xPathResult.getResultType()) {
                        case String:
                            sourceValue = xPathResult.getStringValue();
                            break;
                        case Number:
                            sourceValue = xPathResult.getNumberValue();
                            // A non-numeric expected value such as "abc", or a null one, makes
                            // Double.valueOf throw and leaves expectedValue a String. validate
                            // then sees Double against String, warns about the type mismatch and
                            // compares as text.
                            try {
                                expectedValue = Double.valueOf(stringValue);
                            }
                            catch (Exception ignore) {
                            }
                            break;
                        case Boolean:
                            sourceValue = xPathResult.getBooleanValue();
                            // Boolean.valueOf does not throw: any text other than "true" in any
                            // case, including null, becomes false. For example, expected "yes"
                            // against a true result becomes false and Equals fails.
                            try {
                                expectedValue = Boolean.valueOf(stringValue);
                            }
                            catch (Exception ignore) {
                            }
                            break;
                    }
                    // Scalar results are judged here, and node-set results fall through to be
                    // compared as text.
                    Boolean validated = validate(assertion, sourceValue, expectedValue);
                    if (validated != null) {
                        return validated;
                    }
                }
                // A single match is compared as a plain string, and several or none as a list. So
                // Equals with "[<a/>, <b/>]" can match a two-node set by item set, and Contains
                // can test whether one item is present.
                List<String> nodesAsString = xpathMatchesAsStringList(xPathResult);
                Boolean passed = validate(assertion, nodesAsString.size() == 1 ?
                        nodesAsString.get(0) : nodesAsString, stringValue);
                if (passed == null) {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage("Nothing found for the given XPath. [" +
                            htmlEscape(xpathSelector) + "]");
                }
                return false;
        }
    }

    /**
     * validate given assertion and return true/false if validation
     * succeeded/failed.
     */
    public Boolean validate(AssertionResultTo assertion, Object sourceValue, Object expectedValue)
    {
        // Each case sets the state itself and the method returns whether the assertion ended Ok;
        // only DoesNotContain's success returns true directly. Exists and DoesNotExist test only
        // for null here, because matchXml handles XPath emptiness before calling.
        switch (assertion.getComparison()) {
            case Exists:
                if (sourceValue != null) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                }
                break;
            case DoesNotExist:
                if (sourceValue == null) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target exists, " + htmlEscape(sourceValue, "null") + ".");
                }
                break;
            case Equals:
                // The type warning is added before comparing, so a mismatch reports both the
                // warning and the verdict.
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (equals(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage("Expected sourceValue: " + htmlEscape(expectedValue, "null") +
                            " but was: " + htmlEscape(sourceValue, "null") + ".");
                }
                break;
            case DoesNotEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (!equals(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage("Value: " + htmlEscape(sourceValue, "null") + " is the same.");
                }
                break;
            // Contains on a null source fails. On a number or boolean source it is an Error with a
            // warning, since only strings and collections are searched.
            case Contains:
                if (sourceValue == null) {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    return false;
                }
                if (sourceValue instanceof Double || sourceValue instanceof Boolean) {
                    assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_CONTAINS_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
                    assertion.setAssertionState(AssertionState.Error);
                    return false;
                }
                // Case-sensitive for strings, so "Hello" contains "ell" but not "ELL"; collection
                // sources use item membership.
                if (contains(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " does not contain " +
                            htmlEscape(expectedValue, "null") + ".");
                }
                break;
            case LegacyContains:
                // Works on the text of any type and ignores case, so 12.5 contains "2.5" and "ABC"
                // contains "b". A null expected value fails with the "does not contain" message.
                if (sourceValue != null && expectedValue != null && containsOld(sourceValue, expectedValue)) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    if (sourceValue == null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    }
                    else {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " does not contain " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                break;
            // Same null and type guards as Contains, and success returns true immediately.
            case DoesNotContain:
                if (sourceValue == null) {
                    assertion.setAssertionState(AssertionState.Failure);
                    assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    return false;
                }
                if (sourceValue instanceof Double || sourceValue instanceof Boolean) {
                    assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_DOES_NOT_CONTAIN_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
                    assertion.setAssertionState(AssertionState.Error);
                    return false;
                }
                if (expectedValue == null || contains(sourceValue, expectedValue)) {
                    if (expectedValue != null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " contains " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                else {
                    assertion.setAssertionState(AssertionState.Ok);
                    return true;
                }
                break;
            case Less:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Ordering goes through compare, so numeric strings order by value: "9" is less
                // than "10" even though it sorts after it as text. A null expected value reaches
                // the failure message, which shows "null".
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) < 0) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    if (sourceValue == null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    }
                    else {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not less than " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                break;
            case LessOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) <= 0) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    if (sourceValue == null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    }
                    else {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not less or equal to " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                break;
            case Greater:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) > 0) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    if (sourceValue == null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    }
                    else {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not greater than " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                break;
            case GreateOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) >= 0) {
                    assertion.setAssertionState(AssertionState.Ok);
                }
                else {
                    if (sourceValue == null) {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage(XPATH_DOC_LINK + " target does not exist or is a null.");
                    }
                    else {
                        assertion.setAssertionState(AssertionState.Failure);
                        assertion.addFailureMessage("Value " + htmlEscape(sourceValue) + " is not greater or equal to " +
                                htmlEscape(expectedValue, "null") + ".");
                    }
                }
                break;
            case LengthLessThanOrEqual:
                // Each length case delegates to checkLength with its own predicate and message
                // template; the predicate receives the actual length first and the expected length
                // second.
                checkLength(assertion, sourceValue, expectedValue, AssertionEngineImpl.ERROR_MESSAGE_LENGTH_LESS_OR_EQUAL,
                        new BiFunction<Integer, Integer, Boolean>()
                        {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength)
                            {
                                return actualLength <= expectedLength;
                            }
                        });
                break;
            case LengthEqual:
                checkLength(assertion, sourceValue, expectedValue, AssertionEngineImpl.ERROR_MESSAGE_LENGTH,
                        new BiFunction<Integer, Integer, Boolean>()
                        {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength)
                            {
                                return Objects.equals(actualLength, expectedLength);
                            }
                        });
                break;
            case LengthGreaterThanOrEqual:
                checkLength(assertion, sourceValue, expectedValue, AssertionEngineImpl.ERROR_MESSAGE_LENGTH_GREATER_OR_EQUAL,
                        new BiFunction<Integer, Integer, Boolean>()
                        {
                            @Override
                            public Boolean apply(Integer actualLength, Integer expectedLength)
                            {
                                return actualLength >= expectedLength;
                            }
                        });
                break;
            case Matches:
                // Passes the source's string form to the shared regular-expression check, which
                // records its own state on the assertion.
                AssertionEngineImpl.checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion, sourceValue.toString());
                break;
        }
        // A comparison not listed in this switch leaves the state as it was, so the result
        // reflects whatever state the assertion already had.
        return AssertionState.Ok == assertion.getAssertionState();
    }

    // Warns only when both values are present and are not of one kind under haveSameType. For
    // example, Double 5.0 against String "abc" produces a warning naming "number" and "string". A
    // String "[a]" against a List counts as one kind, so no warning is added.
    private void warnUserTypesDiffer(AssertionResultTo assertion, Object value, Object expected)
    {
        if (expected == null || value == null) {
            return;
        }
        if (!haveSameType(value, expected)) {
            assertion.addWarningMessage("Assertion compares values as strings "
                    + "(<a href=\"https://en.wikipedia.org/wiki/Lexicographical_order\" target=\"_blank\">lexicographically</a>) since "
                    + htmlEscape(value)
                    + " and "
                    + htmlEscape(expected, "null")
                    + " have different types ("
                    + htmlEscape(value)
                    + " has type \""
                    + getType(value)
                    + "\" and "
                    + htmlEscape(expected, "null")
                    + " has type \""
                    + getType(expected)
                    + "\")");
        }
    }

    // Two values share a type when both are Boolean, both Double, both String, or both
    // collection-like under isCollectionRepresentation.
    private boolean haveSameType(Object v1, Object v2)
    {
        return areBooleanValues(v1, v2) || areDoubleValues(v1, v2) ||
                areStringValues(v1, v2) || areCollectionValues(v1, v2);
    }

    private boolean areCollectionValues(Object v1, Object v2)
    {
        return isCollectionRepresentation(v1) && isCollectionRepresentation(v2);
    }

    // A value is collection-like when it is a Collection, or a non-blank string whose trimmed form
    // starts with "[" and ends with "]", such as " [a, b] ".
    public static boolean isCollectionRepresentation(Object v1)
    {
        return v1 instanceof Collection ||
                (v1 instanceof String && !StringUtils.isBlank((String)v1) &&
                        ((String)v1).trim().startsWith("[") && ((String)v1).trim().endsWith("]"));
    }

    // Labels used in the warning text; collections and every other class report "object".
    private String getType(Object value)
    {
        if (value instanceof Boolean) {
            return "boolean";
        }
        else if (value instanceof Double) {
            return "number";
        }
        else if (value instanceof String) {
            return "string";
        }
        else {
            return "object";
        }
    }

    // Nulls equal only each other. Like types compare natively. Two strings are first tried as
    // HTTP dates, so two spellings of the same instant match; otherwise they compare ignoring
    // case, so "OK" equals "ok".
    private boolean equals(Object v1, Object v2)
    {
        if (v1 == null && v2 == null) {
            return true;
        }
        else if (v1 == null) {
            return false;
        }
        else if (v2 == null) {
            return false;
        }
        else if (areBooleanValues(v1, v2)) {
            return ((Boolean)v1).booleanValue() == ((Boolean)v2).booleanValue();
        }
        else if (areDoubleValues(v1, v2)) {
            return ((Double)v1).doubleValue() == ((Double)v2).doubleValue();
        }
        else if (areStringValues(v1, v2)) {
            String s1 = v1.toString();
            String s2 = v2.toString();
            Date d1 = httpDate.valueOf(s1);
            Date d2 = httpDate.valueOf(s2);
            if (d1 != null && d2 != null) {
                return d1.equals(d2);
            }
            return s1.equalsIgnoreCase(s2);
        }
        else if (v1 instanceof Collection && v2 instanceof Collection) {
            // Collection against collection defers to the project Objects.equals helper.
            return com.obletix.client.utils.Objects.equals(v1, v2);
        }
        else if (v1 instanceof Collection && v2 instanceof String) {
            // A collection against a bracketed string compares item sets, ignoring order and
            // duplicates, so ["a","b"] equals "[b, a]". When the sets differ, execution falls
            // through to the text comparison below.
            if (checkCollectionEquality((Collection) v1, (String) v2)) {
                return true;
            }
        }
        else if (v1 instanceof String && v2 instanceof Collection) {
            if (checkCollectionEquality((Collection) v2, (String) v1)) {
                return true;
            }
        }

        // default comparison, also for a collection whose set of items differs, so "[]" still
        // equals no match
        String s1 = v1.toString();
        String s2 = v2.toString();
        return s1 != null && s2 != null && s1.equalsIgnoreCase(s2);
    }

    // Cuts one character from each end of the trimmed string, splits the rest on commas and trims
    // each item, so "[ x , y ]" gives {"x","y"} and "[]" gives a set holding one empty string. The
    // collection's items must be Strings to match.
    private boolean checkCollectionEquality(Collection collection, String stringValue)
    {
        if (StringUtils.isBlank(stringValue)) {
            return false;
        }

        String trimedExpectedValue = stringValue.trim();
        // The string is rejected only when it has neither bracket.
        if (!trimedExpectedValue.startsWith("[") && !trimedExpectedValue.endsWith("]")) {
            return false;
        }

        final Set<String> values = Sequence.of(
                trimedExpectedValue.substring(1, trimedExpectedValue.length() - 1).split(","))
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String value) {
                        return value.trim();
                    }
                }).toSet();

        return com.obletix.client.utils.Objects.equals(new HashSet(collection), values);
    }

    // Orders nulls first and false before true. Two strings are tried as whole numbers, then as
    // decimals, then as HTTP dates, and only then compared as text ignoring case. So "9" vs "10"
    // is negative via Long, "1.5" vs "10" is negative via Double, and "b" vs "A" is positive via
    // text.
    public int compare(Object v1, Object v2)
    {
        if (v1 == null && v2 == null) {
            return 0;
        }
        else if (v1 == null) {
            return -1;
        }
        else if (v2 == null) {
            return 1;
        }
        else if (areBooleanValues(v1, v2)) {
            if ((Boolean)v1 && (Boolean)v2) {
                return 0;
            }
            else if (!(Boolean)v1 && !(Boolean)v2) {
                return 0;
            }
            else if ((Boolean)v1) {
                return 1;
            }
            else {
                return -1;
            }
        }
        else if (areDoubleValues(v1, v2)) {
            return ((Double)v1).compareTo((Double)v2);
        }
        else if (areStringValues(v1, v2)) {
            // Long.valueOf throws on text such as "1.5", which moves on to the decimal attempt.
            // Trying Long first keeps integers beyond double precision exact.
            try {
                Long l1 = Long.valueOf(v1.toString());
                Long l2 = Long.valueOf(v2.toString());
                if (l1 != null && l2 != null) {
                    return l1.compareTo(l2);
                }
            }
            catch (Exception ignore) {
            }
            try {
                Double d1 = Double.valueOf(v1.toString());
                Double d2 = Double.valueOf(v2.toString());
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
            }
            catch (Exception ignore) {
            }
            // Reached only for strings that parse as neither number; two parseable dates are
            // ordered chronologically.
            Date d1 = httpDate.valueOf(v1.toString());
            Date d2 = httpDate.valueOf(v2.toString());
            if (d1 != null && d2 != null) {
                return d1.compareTo(d2);
            }
            return v1.toString().compareToIgnoreCase(v2.toString());
        }

        // default comparison
        String s1 = v1.toString();
        // Mixed or other types, such as a Double against a String, are ordered by their text
        // ignoring case. So 5.0 against "10" compares "5.0" with "10" and is greater.
        String s2 = v2.toString();

        return (s1 != null && s2 != null) ? s1.compareToIgnoreCase(s2) : (s1 == null ? -1 : 1);
    }

    private boolean areBooleanValues(Object v1, Object v2)
    {
        return (v1 instanceof Boolean) && (v2 instanceof Boolean);
    }

    private boolean areDoubleValues(Object v1, Object v2)
    {
        return (v1 instanceof Double) && (v2 instanceof Double);
    }

    private boolean areStringValues(Object v1, Object v2)
    {
        return (v1 instanceof String) && (v2 instanceof String);
    }

    // Only strings and collections can contain anything; any other source returns false.
    private static boolean contains(Object sourceValue, Object expectedValue)
    {
        if (isString(sourceValue)) {
            return contains((String) sourceValue, expectedValue);
        }
        if (isCollection(sourceValue)) {
            return contains((Collection) sourceValue, expectedValue);
        }
        return false;
    }

    // A string expected value that starts with "[" and ends with "]", checked without trimming, is
    // split into trimmed items that must all be present, so "[a, b]" against ["a","b","c"] is
    // true. Any other string must equal one item exactly. A number or boolean is looked up by its
    // text, so 3.0 matches the item "3.0"; other types give false.
    private static boolean contains(Collection sourceItems, Object expectedValue)
    {
        if (expectedValue == null) {
            return false;
        }
        if (isString(expectedValue)) {
            String value = (String) expectedValue;
            if (value.startsWith("[")
                    && value.endsWith("]")) {
                String contentOfArray = value.substring(1, value.length() - 1);
                ArrayList<String> items = Sequence.of(contentOfArray.split(",")).map(new Function<String, String>()
                {
                    @Override
                    public String apply(String rawItem)
                    {
                        return rawItem.trim();
                    }
                }).toArrayList();
                return sourceItems.containsAll(items);
            }
            return sourceItems.contains(expectedValue.toString());
        }
        else if (isNumber(expectedValue) || isBoolean(expectedValue)) {
            return sourceItems.contains(expectedValue.toString());
        }
        return false;
    }

    private static boolean contains(String sourceValue, Object expectedValue)
    {
        //convert the expectedValue to string as "contains" only handles string
        //expectedValue which source is String
        if (isString(expectedValue)
                || isNumber(expectedValue)
                || isBoolean(expectedValue)) {
            // Plain substring test, case-sensitive; a Double expected value is matched by its
            // text, so "value 3.0" contains 3.0.
            return sourceValue.contains(expectedValue.toString());
        }
        else {
            return false;
        }
    }

    private static boolean isString(Object object)
    {
        return object != null && object instanceof String;
    }

    private static boolean isNumber(Object object)
    {
        return object != null && object instanceof Double;
    }

    private static boolean isBoolean(Object object)
    {
        return object != null && object instanceof Boolean;
    }

    private static boolean isCollection(Object object)
    {
        return object != null && object instanceof Collection;
    }

    // Case-insensitive substring test on the text of both values; a null on either side gives
    // false.
    private static boolean containsOld(Object o1, Object o2)
    {
        if (o1 == null || o2 == null) {
            return false;
        }
        String s1 = o1 instanceof String ? (String)o1 : o1.toString();
        String s2 = o2 instanceof String ? (String)o2 : o2.toString();
        if (s1 != null && s2 != null) {
            return s1.toLowerCase().contains(s2.toLowerCase());
        }
        return false;
    }

    // A null value yields the default, unescaped; other values are escaped as text. The
    // one-argument form returns null for a null value, which string concatenation prints as
    // "null".
    private String htmlEscape(Object value, String defaultValue)
    {
        return value == null ? defaultValue : htmlKit.escape(value.toString());
    }

    private String htmlEscape(Object value)
    {
        return htmlEscape(value, null);
    }

    // Sets the state itself. A source with no length (null, number or boolean) is an Error. The
    // expected length may be a number, truncated toward zero so 3.9 becomes 3, or a string holding
    // a whole number; "3.5" or "abc" is an Error. Failure messages receive the expected length
    // first, then the actual.
    private void checkLength(final AssertionResultTo assertion, Object sourceValue, Object expectedValue,
            String errorMessageLength,
            BiFunction<Integer, Integer, Boolean> test)
    {
        int actualLength = getSize(sourceValue);
        if (actualLength == -1) {
            assertion.setAssertionState(AssertionState.Error);
            assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_LENGTH_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL);
            return;
        }
        Integer expectedLength = null;
        if (isNumber(expectedValue)) {
            expectedLength = ((Double) expectedValue).intValue();
        }
        else if (isString(expectedValue)) {
            try {
                expectedLength = Integer.valueOf((String) expectedValue);
            }
            catch (NumberFormatException e) {
                // nothing to do here as we will return an error in
                // following line.
            }
        }
        if (expectedLength == null) {
            assertion.setAssertionState(AssertionState.Error);
            assertion.addWarningMessage(AssertionEngineImpl.WARNING_MESSAGE_LENGTH_EXPECTED_INTEGER);
            return;
        }

        if (test.apply(actualLength, expectedLength)) {
            assertion.setAssertionState(AssertionState.Ok);
        }
        else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage(StringUtils.format(errorMessageLength, expectedLength,
                    actualLength));
        }
    }

    // Collections count items and strings count characters; anything else, including null, returns
    // -1, which checkLength treats as having no length.
    private int getSize(Object sourceValue)
    {
        if (sourceValue == null) {
            return -1;
        }
        if (isCollection(sourceValue)) {
            return ((Collection) sourceValue).size();
        }
        else if (isString(sourceValue)) {
            return ((String) sourceValue).length();
        }
        return -1;
    }
}
