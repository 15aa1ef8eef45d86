/*
 * Checks an HTTP response body against an XPath assertion and records the outcome on the assertion
 * object. checkBody validates its inputs and reads the body blob as text asynchronously. matchXml
 * then parses the text and evaluates the path. It settles existence directly, and routes typed
 * values and matched nodes through validate. validate dispatches on the comparison kind using
 * equals, compare and contains, which share one coercion order: booleans, doubles, strings (with
 * number and HTTP-date parsing), and finally case-insensitive toString. Outcomes are reported by
 * mutating the assertion's state and messages, whose text is HTML with user values escaped through
 * htmlKit.
 */
package com.obletix.client.tests.asserts.impl;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.html.HtmlKit;
import com.obletix.client.net.http.HttpDate;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.platform.xml.XmlEngine;
import com.obletix.client.platform.xml.XmlNode;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.ResponseBodyAssertionEngine;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.StringUtils;

import java.util.Collection;
import java.util.Date;

/**
 * Holds no mutable fields beyond the injected collaborators; all per-check state lives in the
 * AssertionResultTo passed in.
 */
public class XmlAssertionEngineImpl implements ResponseBodyAssertionEngine {

    /**
     * xmlEngine parses text and evaluates XPath, httpDate recognises date strings inside equals
     * and compare, blobReader turns the body blob into text, and htmlKit escapes values placed
     * into HTML messages.
     */
    private final XmlEngine  xmlEngine;
    private final HttpDate   httpDate;
    private final BlobReader blobReader;
    private final HtmlKit    htmlKit;

    public XmlAssertionEngineImpl(
            XmlEngine xmlEngine,
            HttpDate httpDate,
            BlobReader blobReader,
            HtmlKit htmlKit) {
        this.xmlEngine  = xmlEngine;
        this.httpDate   = httpDate;
        this.blobReader = blobReader;
        this.htmlKit    = htmlKit;
    }

    /**
     * The returned promise completes once the assertion's state has been set. Early exits return
     * an already-resolved promise; otherwise the deferred resolves from the blob reader callback.
     * A null response returns at once and leaves the assertion untouched.
     */
    @Override
    public Promise<Void> checkBody(
            final AssertionResultTo assertion, final HttpResponseTo response) {
        if (response == null)
            return Promises.of();

        // The raw path is checked here even though matchXml prefers the evaluated path, so a blank
        // raw path is an Error before any body is read.
        if (StringUtils.isBlank(assertion.getPath())) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("<a href=\"https://www.w3.org/TR/xpath/" +
                    "\" target=\"_blank\">XPath 1.0</a> is required.");
            return Promises.of();
        }

        // A missing body, a missing blob or a blob of size zero counts as a Failure of the
        // response rather than an Error of the assertion.
        if ((response.getBody() == null) || (response.getBody().getBlob() == null) || (response.getBody().getBlob().size() <= 0)) {
            assertion.setState(AssertionResultTo.State.Failure);
            assertion.addFailureMessage("Response body does not exist.");
            return Promises.of();
        }

        final Deferred<Void> deferred = new DeferredImpl<>();

        // Reading is asynchronous, so callers must wait for the returned promise before inspecting
        // the assertion.
        blobReader.readAsText(response.getBody().getBlob(), new BlobReader.Handler<String>() {

            @Override
            public void onLoaded(String responseBodyAsText) {
                // Text that is blank, such as a body of only whitespace, fails without parsing.
                // The boolean returned by matchXml is not used; the outcome is carried on the
                // assertion itself.
                if (StringUtils.isBlank(responseBodyAsText)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body is not XML.");
                } else {
                    // The raw text is stored as the actual value before matching, so it is
                    // available even when parsing then fails.
                    assertion.setActualValue(responseBodyAsText);
                    matchXml(responseBodyAsText, assertion);
                }
                // Resolving only after matchXml returns means the promise completes after the
                // state is set.
                deferred.resolve();
            }

            @Override
            public void onError(Object event) {
                // A read error is an Error of the assertion, and the deferred still resolves.
                assertion.setState(AssertionResultTo.State.Error);
                assertion.addErrorMessage("Response body cannot be read.");
                deferred.resolve();
            }

        });
        return deferred.promise();
    }

    /**
     * Returns true only when an Exists, DoesNotExist or typed String, Boolean or Number comparison
     * passes; both exits of the node-matching loop return false. On every return path a state has
     * been set on the assertion, either here or inside validate.
     */
    private boolean matchXml(String xml, AssertionResultTo assertion) {
        // The evaluated path is used when it is not blank, otherwise the raw path; the result is
        // null if both are blank.
        final String stringPath =
                StringUtils.firstNotBlank(assertion.getEvaluatedPath(), assertion.getPath())
                        .orElse(null);

        if (StringUtils.isBlank(stringPath)) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("<a href=\"https://www.w3.org/TR/xpath/" +
                    "\" target=\"_blank\">XPath 1.0</a> is required.");
            return false;
        }

        XmlNode node;
        try {
            // A throw from parsing or from unwrapping the Maybe is a Failure, since the body is
            // what could not be handled.
            node = Maybe.of(xmlEngine.fromXml(xml)).get();
        } catch (Throwable e) {
            assertion.setState(AssertionResultTo.State.Failure);
            assertion.addFailureMessage("Response body is not valid XML.");
            return false;
        }

        XPathResult xPathResult;
        try {
            // A throw here is an Error instead, since the assertion's path is at fault. The path
            // is escaped because the message is HTML.
            xPathResult = Maybe.of(xmlEngine.xpath(node, stringPath)).get();
        } catch (Throwable e) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("'" + htmlEscape(stringPath) + "' is not valid " +
                    "<a href=\"https://www.w3.org/TR/xpath/\" target=\"_blank\">" +
                    "XPath 1.0</a>");
            return false;
        }

        // Existence is decided from isEmpty alone, before the result type is checked, so these two
        // comparisons work for node-set results too and never reach validate.
        switch (assertion.getComparison()) {
            case Exists:
                if (xPathResult.isEmpty() == false)
                    assertion.setState(AssertionResultTo.State.Ok);
                else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case DoesNotExist:
                if (xPathResult.isEmpty() == true)
                    assertion.setState(AssertionResultTo.State.Ok);
                else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "exists, &lt;" + htmlEscape(xPathResult, "null") + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

        }

        // Every other comparison needs a known result type to choose between a typed comparison
        // and a per-node comparison.
        if (xPathResult.getResultType() == null) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("Unknown XPath result type.");
            return false;
        }

        // The evaluated value wins when it is not blank, else the raw value, else null.
        final String stringValue =
                StringUtils.firstNotBlank(assertion.getEvaluatedValue(), assertion.getValue())
                        .orElse(null);

        // Scalar results get one typed comparison; node-set results skip straight to the per-node
        // loop below.
        if ((xPathResult.getResultType() == XPathResult.XPathResultType.String) ||
                (xPathResult.getResultType() == XPathResult.XPathResultType.Boolean) ||
                (xPathResult.getResultType() == XPathResult.XPathResultType.Number)) {

            // the expected value is converted to the type of the XPath result where possible
            Object expectedValue = stringValue;

            Object sourceValue = null;
            switch (xPathResult.getResultType()) {
                case String:
                    sourceValue = xPathResult.getStringValue();
                    break;
                case Number:
                    sourceValue = xPathResult.getNumberValue();
                    try {
                        // For example, expected "42" becomes 42.0 and equals a numeric result of
                        // 42.0. An expected "abc", or a null, throws and stays a String, so
                        // validate warns about differing types and compares the toString forms.
                        expectedValue = Double.valueOf(stringValue);
                    } catch (Exception ex) {
                        // not a number, keep comparing with the string value
                    }
                    break;
                case Boolean:
                    sourceValue = xPathResult.getBooleanValue();
                    try {
                        // Boolean.valueOf yields true only for "true" in any letter case, so an
                        // expected "yes" or a null becomes false.
                        expectedValue = Boolean.valueOf(stringValue);
                    } catch (Exception ex) {
                        // keep comparing with the string value
                    }
                    break;
            }

            // validate returns null only for a comparison outside its switch; in that case a
            // scalar result falls through to the node loop.
            final Boolean validated = validate(assertion, sourceValue, expectedValue);
            if (validated != null) {
                return validated;
            }
        }

        Boolean passed = null;
        // Every matched node is validated on its own and all must pass: the first failing node
        // returns false at once, keeping that node's failure message. Nodes for which validate
        // returns null are ignored.
        final Collection<XmlNode> sourceNodes = xPathResult.getMatchingNodes();
        if (sourceNodes != null) {
            for (XmlNode n : sourceNodes) {
                // Whitespace after each '>' and before each '<' is removed, so "<a>\n
                // <b>x</b>\n</a>" becomes "<a><b>x</b></a>" before comparing.
                final Boolean p =
                        // lets drop some pointless %20\n%20s
                        validate(assertion, n.toString().trim()
                                .replaceAll(">\\s*", ">")
                                .replaceAll("\\s*<", "<"), stringValue);
                if (p != null) {
                    if (passed == null) {
                        passed = p;
                    } else {
                        passed = passed && p;
                    }
                }
                if ((passed != null) && (passed == false)) {
                    return false;
                }
            }
        }

        // passed stays null when there are no matched nodes, or when validate returned null for
        // every node.
        if (passed == null) {
            assertion.setState(AssertionResultTo.State.Failure);
            assertion.addFailureMessage("Nothing found for the given XPath. [" + htmlEscape(stringPath) + "]");
        }

        return false;
    }

    /**
     * Applies the assertion's comparison to one source value and one expected value, sets the
     * state and messages, and returns whether it passed. It returns null when the comparison is
     * not handled here. Equals, DoesNotEqual and the four ordering cases first add a type-mismatch
     * warning, which does not change the state.
     */
    public Boolean validate(AssertionResultTo assertion, Object sourceValue, Object expectedValue) {
        final String expectedHtml;

        switch (assertion.getComparison()) {
            case Equals:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Equality follows equals below, so "OK" equals "ok", and Double 42.0 does not
                // equal String "42".
                if (equals(sourceValue, expectedValue)) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Expected sourceValue: &lt;" + expectedHtml + "&gt; but was: &lt;" + htmlEscape(sourceValue, "null") + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case DoesNotEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                if (!equals(sourceValue, expectedValue))
                    assertion.setState(AssertionResultTo.State.Ok);
                else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Value: &lt;" + htmlEscape(sourceValue, "null") + "&gt; is the same.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case Exists:
                // Here existence means only that the source value is non-null.
                if (sourceValue != null)
                    assertion.setState(AssertionResultTo.State.Ok);
                else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case DoesNotExist:
                if (sourceValue == null)
                    assertion.setState(AssertionResultTo.State.Ok);
                else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "exists, &lt;" + htmlEscape(sourceValue, "null") + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case Contains:
                // Contains is a case-insensitive substring test on toString; for example Double
                // 42.0 contains "42" because "42.0" contains "42". A null source gets the
                // missing-target message, and a null expected value gets the generic one.
                if ((sourceValue != null) && (expectedValue != null) && contains(sourceValue, expectedValue)) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (sourceValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; does not contain &lt;" + expectedHtml + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case DoesNotContain:
                // Passes only when both values are present and the source text lacks the expected
                // text.
                if ((sourceValue == null) || (expectedValue == null) || contains(sourceValue, expectedValue)) {
                    if (sourceValue == null) {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                                "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                                "does not exist or is a null.");
                    } else if (expectedValue != null) {
                        assertion.setState(AssertionResultTo.State.Failure);
                        expectedHtml = htmlEscape(expectedValue, "null");
                        assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; contains &lt;" + expectedHtml + "&gt;.");
                    }
                } else {
                    assertion.setState(AssertionResultTo.State.Ok);
                    return true;
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case Less:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Ordering uses compare, so the strings "9" and "10" compare as numbers and "9" is
                // less. A null expected value with a present source lands in the not-less-than
                // message, with "null" shown for the expected value.
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) < 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (sourceValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; is not less than &lt;" + expectedHtml + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case LessOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Same null handling as Less; only the accepted sign of compare differs, here zero
                // or below.
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) <= 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (sourceValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; is not less or equal to &lt;" + expectedHtml + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case Greater:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Passes only when compare is strictly positive, so equal values fail with the
                // not-greater-than message.
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) > 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (sourceValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; is not greater than &lt;" + expectedHtml + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();

            case GreateOrEqual:
                warnUserTypesDiffer(assertion, sourceValue, expectedValue);
                // Accepts zero as well, so "10" against "10.0" passes: Long parsing fails on
                // "10.0", and Double parsing gives 10.0 for both.
                if (sourceValue != null && expectedValue != null && compare(sourceValue, expectedValue) >= 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (sourceValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("<a href=\"https://www.w3.org/TR/" +
                            "xpath/\" target=\"_blank\">XPath 1.0</a> target " +
                            "does not exist or is a null.");
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    expectedHtml = htmlEscape(expectedValue, "null");
                    assertion.addFailureMessage("Value &lt;" + htmlEscape(sourceValue) + "&gt; is not greater or equal to &lt;" + expectedHtml + "&gt;.");
                }
                return AssertionResultTo.State.Ok == assertion.getState();
        }

        // A null return tells matchXml that nothing was decided, so it tries the node loop.
        return null;
    }

    /**
     * Nulls are skipped because the null branches in validate already report those cases. For
     * example, 42.0 against "abc" reports the types "number" and "string".
     */
    private void warnUserTypesDiffer(AssertionResultTo assertion, Object v1, Object v2) {
        if ((v2 == null) || (v1 == null)) {
            return;
        }

        if (haveSameType(v1, v2) == false) {
            assertion.addWarningMessage(
                    "Assertion compares values as strings " +
                            "(<a href=\"https://en.wikipedia.org/wiki/Lexicographical_order\" target=\"_blank\">lexicographically</a>)" +
                            " since &lt;" + htmlEscape(v1) + "&gt; and &lt;" + htmlEscape(v2, "null") + "&gt;" +
                            " have different types (&lt;" + htmlEscape(v1) + "&gt; has type \"" + getType(v1) + "\"" +
                            " and &lt;" + htmlEscape(v2, "null") + "&gt; has type \"" + getType(v2) + "\")");
        }
    }

    /**
     * Same type means both Boolean, both Double or both String; any other pair, such as two
     * Integers, counts as different.
     */
    private boolean haveSameType(Object v1, Object v2) {
        return areBooleanValues(v1, v2) || areDoubleValues(v1, v2) || areStringValues(v1, v2);
    }

    /**
     * These labels are only used in the mismatch warning; any other class is reported as "object".
     */
    private String getType(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Double) {
            return "number";
        }
        if (value instanceof String) {
            return "string";
        }

        return "object";
    }

    /**
     * Two nulls are equal and a single null never is; after that the checks run in order:
     * Booleans, Doubles, Strings, then toString forms.
     */
    private boolean equals(Object v1, Object v2) {
        if ((v1 == null) && (v2 == null))
            return true;

        if (v1 == null)
            return false;

        if (v2 == null)
            return false;

        // compare boolean values
        if (areBooleanValues(v1, v2)) {
            return ((Boolean) v1).booleanValue() == ((Boolean) v2).booleanValue();
        }

        // compare double numbers
        if (areDoubleValues(v1, v2)) {
            return ((Double) v1).doubleValue() == ((Double) v2).doubleValue();
        }

        // compare string values
        if (areStringValues(v1, v2)) {
            String s1 = v1.toString();
            String s2 = v2.toString();

            // compare dates
            final Date d1 = httpDate.valueOf(s1);
            final Date d2 = httpDate.valueOf(s2);
            if ((d1 != null) && (d2 != null)) {
                return d1.equals(d2);
            }

            return s1.equalsIgnoreCase(s2);
        }

        // on fallback, compare String representations (!)
        String s1 = v1.toString();
        String s2 = v2.toString();
        return (s1 != null) && (s2 != null)
                && s1.equalsIgnoreCase(s2);
    }

    /**
     * Orders nulls first and false before true, and Doubles compare numerically. Strings are tried
     * as Long, then as Double, then as HTTP dates, then as case-insensitive text. validate uses it
     * for all four ordering comparisons.
     */
    public int compare(Object v1, Object v2) {
        if ((v1 == null) && (v2 == null))
            return 0;

        if (v1 == null)
            return -1;

        if (v2 == null)
            return 1;

        // compare boolean values
        if (areBooleanValues(v1, v2)) {
            if (((Boolean) v1) && ((Boolean) v2)) return 0;
            if ((!((Boolean) v1)) && (!((Boolean) v2))) return 0;
            if (((Boolean) v1)) return 1;
            else return -1;
        }

        // compare double numbers
        if (areDoubleValues(v1, v2)) {
            return ((Double) v1).compareTo((Double) v2);
        }

        // compare string values
        if (areStringValues(v1, v2)) {
            // check for number
            try {
                // Long is tried first so that whole numbers compare exactly. "9" against "10"
                // gives a negative result, where text ordering would give a positive one. A value
                // like "2.5" throws and moves on.
                final Long l1 = Long.valueOf(v1.toString());
                final Long l2 = Long.valueOf(v2.toString());
                if ((l1 != null) && (l2 != null)) {
                    return l1.compareTo(l2);
                }
            } catch (Exception ex) {
            }

            // check for double number
            try {
                // Reached for decimals: "2.5" against "10" compares 2.5 with 10.0.
                final Double d1 = Double.valueOf(v1.toString());
                final Double d2 = Double.valueOf(v2.toString());
                if ((d1 != null) && (d2 != null)) {
                    return d1.compareTo(d2);
                }
            } catch (Exception ex) {
            }

            // compare dates
            final Date d1 = httpDate.valueOf(v1.toString());
            final Date d2 = httpDate.valueOf(v2.toString());
            if ((d1 != null) && (d2 != null)) {
                // Dates are compared only when both strings yield a Date; otherwise the code falls
                // back to case-insensitive text.
                return d1.compareTo(d2);
            }

            // on fallback, do ordinal string comparison
            return v1.toString().compareToIgnoreCase(v2.toString());
        }

        // on fallback, compare String representations (!)
        String s1 = v1.toString();
        // Mixed types compare as text, so 42.0 against "5" compares "42.0" with "5" and comes out
        // negative.
        String s2 = v2.toString();
        return (s1 == null) || (s2 == null)
                ? (s1 == null ? -1 : 1)
                : s1.compareToIgnoreCase(s2);
    }

    /**
     * Each of these type tests needs both values to be of that exact class, so a Double never
     * pairs with a String.
     */
    private boolean areBooleanValues(Object v1, Object v2) {
        return ((v1 instanceof Boolean) && (v2 instanceof Boolean));
    }

    private boolean areDoubleValues(Object v1, Object v2) {
        return ((v1 instanceof Double) && (v2 instanceof Double));
    }

    private boolean areStringValues(Object v1, Object v2) {
        return ((v1 instanceof String) && (v2 instanceof String));
    }

    private boolean contains(Object o1, Object o2) {
        if ((o1 == null) || (o2 == null)) {
            return false;
        }

        // Lowercasing both sides makes the match case-insensitive; non-strings use toString, so
        // Double 3.0 is searched as "3.0".
        String s1 = o1 instanceof String ? (String) o1 : o1.toString();
        String s2 = o2 instanceof String ? (String) o2 : o2.toString();

        return (s1 != null) && (s2 != null) && s1.toLowerCase().contains(s2.toLowerCase());
    }

    /**
     * Escapes the toString form through htmlKit. A null value yields the given default; the
     * one-argument form passes null, which string concatenation then shows as "null".
     */
    private String htmlEscape(Object value, String defaultValue) {
        return value == null ? defaultValue : htmlKit.escape(value.toString());
    }

    private String htmlEscape(Object value) {
        return htmlEscape(value, null);
    }

}
