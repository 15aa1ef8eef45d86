/*
 * Checks HTTP test assertions against a received response and records each assertion's state (Ok,
 * Failure or Error), actual value and HTML-escaped messages on the assertion object itself. The
 * single-assertion evaluateAndCheck clears the previous outcome and skips disabled or incomplete
 * assertions. It then evaluates the path and the value through the script service, in that order,
 * falling back to the raw text when an evaluation rejects. checkEvaluatedAssertion then dispatches
 * on the subject to a checker for latency, status message, status code, body length, body text,
 * JSON body, XML body or header. The list overload starts one such chain per assertion and joins
 * them with Promises.all. Equality and ordering of headers and body text go through compare, which
 * tries whole numbers, decimals, HTTP dates and then case-insensitive text.
 */
package com.obletix.client.tests.asserts.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.html.HtmlKit;
import com.obletix.client.net.http.HeaderUtils;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.HttpDate;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.platform.blob.Blob;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.xml.XmlEngine;
import com.obletix.client.script.ScriptService;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.utils.BlobUtils;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Compare expected and actual value. Updates the specified assertion.
 * 
 */
public class AssertionEngineImpl implements AssertionEngine {

    /**
     * Used by compare to parse both sides as HTTP dates, and handed to both body helper engines so
     * they parse dates the same way.
     */
    private final HttpDate httpDate;
    /**
     * Turns the response body blob into a string for the plain body-text checks; the length check
     * uses the blob size and never reads it.
     */
    private final BlobReader blobReader;
    /**
     * Escapes user-supplied text placed inside messages, because every message is built as HTML
     * with &lt; and &gt; around quoted values.
     */
    private final HtmlKit htmlKit;
    /**
     * Evaluates the assertion's path and value text against the environments and repository before
     * any comparison runs.
     */
    private final ScriptService scriptService;

    /**
     * Built once per instance in the constructor; receives every ResponseXmlBody assertion
     * unchanged, together with the response or null.
     */
    private final XmlAssertionEngineImpl xmlAssertionEngine;
    /**
     * Built once per instance in the constructor; receives every ResponseJsonBody assertion
     * unchanged, together with the response or null.
     */
    private final JsonAssertionEngineImpl jsonAssertionEngine;

    /**
     * C-tor.
     * 
     * @param jsonEngine The engine to extract values from response using a
     *            modified JsonPath expression.
     * @param xmlEngine The engine to extract values from response using a
     *            modified XPath expression.
     * @param httpDate Utility to serialize and deserialize dates.
     * @param blobReader Utility to read the response body and compare the
     *            expected content with the actual string content.
     * @param htmlKit To escape special HTML characters like &lt; to &amp;lt;
     *            etc.
     */
    public AssertionEngineImpl(final JsonEngine jsonEngine, final XmlEngine xmlEngine,
                               final HttpDate httpDate, final BlobReader blobReader,
                               final HtmlKit htmlKit, ScriptService scriptService) {
        // The JSON and XML engines are not kept as fields; only the two helper engines built below
        // hold them.
        this.httpDate = httpDate;
        this.blobReader = blobReader;
        this.htmlKit = htmlKit;
        this.scriptService = scriptService;

        // Both helpers get the same date, blob and HTML helpers as this class, so escaping and
        // date handling in their messages match the rest of the checks.
        xmlAssertionEngine = new XmlAssertionEngineImpl(xmlEngine, httpDate, blobReader, htmlKit);
        jsonAssertionEngine = new JsonAssertionEngineImpl(jsonEngine, httpDate, blobReader, htmlKit);
    }

    /**
     * Path evaluation finishes before value evaluation starts, so the evaluated path is already
     * stored when the value is evaluated and checked. The returned promise carries no result;
     * callers read state, actual value and messages from the assertion afterwards.
     */
    @Override
    public Promise<Void> evaluateAndCheck(final AssertionResultTo assertion,
                                          final HttpClientResultTo result,
                                          final EnvironmentsDao environmentsDao,
                                          final RepositoryDao repositoryDao) {
        // Clearing first means a skipped or unfinished assertion never shows the state, evaluated
        // values or messages of an earlier run on the same object.
        assertion.setState(null);
        assertion.setEvaluatedPath(null);
        assertion.setEvaluatedValue(null);
        assertion.getMessages().clear();

        // skip disabled or incomplete assertions
        if (!EntityUtils.isEnabled(assertion) || assertion.getSubject() == null
                || assertion.getComparison() == null) {
            // A skipped assertion resolves with its state left null, which is different from both
            // Ok and Failure.
            return Promises.of();
        }

        // With a blank path no script runs and the evaluated path stays null from the reset above,
        // so later steps fall back to the raw path.
        if (!StringUtils.isBlank(assertion.getPath())) {
            return scriptService.evaluate(assertion.getPath(), environmentsDao, repositoryDao)
                    .flatMap(new Function<String, Promise<Void>>() {
                        @Override
                        public Promise<Void> apply(final String evaluatedPath) {
                            // Only checkHeader in this class reads the evaluated path; the
                            // "message" and "length" choices in checkEvaluatedAssertion compare
                            // the raw path.
                            assertion.setEvaluatedPath(evaluatedPath);
                            return evaluateAssertionValueAndCheck(assertion, result,
                                    environmentsDao, repositoryDao);
                        }
                    }).flatRecoverOnReject(new Function<Throwable, Promise<Void>>() {
                        @Override
                        public Promise<Void> apply(Throwable whatever) {
                            // A rejected path evaluation adds no message; the assertion continues
                            // with a null evaluated path, so checkHeader uses the raw path text as
                            // the header name.
                            return evaluateAssertionValueAndCheck(assertion, result, environmentsDao,
                                    repositoryDao);
                        }
                    });
        } else {
            return evaluateAssertionValueAndCheck(assertion, result, environmentsDao, repositoryDao);
        }
    }

    /**
     * Evaluates the expected-value text and then runs the check. The checkers prefer a non-blank
     * evaluated value and otherwise use the raw value, so a failed or blank evaluation quietly
     * falls back to what the user typed.
     */
    private Promise<Void> evaluateAssertionValueAndCheck(final AssertionResultTo assertion,
                                                         final HttpClientResultTo result,
                                                         final EnvironmentsDao environmentsDao,
                                                         final RepositoryDao repositoryDao) {
        if (!StringUtils.isBlank(assertion.getValue())) {
            return scriptService.evaluate(assertion.getValue(), environmentsDao, repositoryDao)
                    .flatMap(new Function<String, Promise<Void>>() {
                        @Override
                        public Promise<Void> apply(String evaluatedValue) {
                            // Stored before checking because every checker reads the expected
                            // value back from the assertion rather than from a parameter.
                            assertion.setEvaluatedValue(evaluatedValue);
                            return checkEvaluatedAssertion(assertion, result);
                        }
                    }).flatRecoverOnReject(new Function<Throwable, Promise<Void>>() {
                        @Override
                        public Promise<Void> apply(Throwable whatever) {
                            // A rejected value evaluation leaves the evaluated value null from the
                            // reset, so the check compares against the raw value and no error
                            // message is added.
                            return checkEvaluatedAssertion(assertion, result);
                        }
                    });
        } else {
            return checkEvaluatedAssertion(assertion, result);
        }
    }

    /**
     * Routes the assertion to one checker by subject. When the result is null, each branch passes
     * a null response, and every checker here then returns without setting a state.
     */
    private Promise<Void> checkEvaluatedAssertion(AssertionResultTo assertion,
                                                  HttpClientResultTo result) {
        // Repeats the guard from evaluateAndCheck so the switch below never gets a null subject.
        if (assertion.getSubject() == null) {
            return Promises.of();
        }

        switch (assertion.getSubject()) {
            case Response:
                return checkResponse(assertion, result);
            // The raw path must be exactly "message" (case-sensitive) to check the reason phrase;
            // any other path, blank included, checks the numeric status code.
            case ResponseStatus:
                if ("message".equals(assertion.getPath())) {
                    return checkStatusMessage(assertion, result != null ? result.getResponse() : null);
                } else {
                    return checkStatusCode(assertion, result != null ? result.getResponse() : null);
                }
            // The raw path "length" selects the byte-size check; any other path compares the body
            // text.
            case ResponseBody:
                if ("length".equals(assertion.getPath())) {
                    return checkBodyLength(assertion, result != null ? result.getResponse() : null);
                } else {
                    return checkBodyContent(assertion, result != null ? result.getResponse() : null);
                }
            case ResponseJsonBody:
                return jsonAssertionEngine.checkBody(assertion,
                        result != null ? result.getResponse() : null);
            case ResponseXmlBody:
                return xmlAssertionEngine.checkBody(assertion,
                        result != null ? result.getResponse() : null);
            case ResponseHeader:
                return checkHeader(assertion, result != null ? result.getResponse() : null);
            // Any other subject resolves with the state left null.
            default:
                return Promises.of();
        }
    }

    /**
     * Each assertion gets its own evaluate-and-check chain, and all of them share the same result
     * and data sources. Nothing is reported in the promise itself; the outcome is written into
     * each assertion object.
     */
    @Override
    public Promise<Void> evaluateAndCheck(final List<AssertionResultTo> assertions,
                                          final HttpClientResultTo result,
                                          final EnvironmentsDao environmentsDao,
                                          final RepositoryDao repositoryDao) {
        // A null or empty list resolves at once, so callers need not test for it.
        if (Objects.isNullOrEmpty(assertions)) {
            return Promises.of();
        }

        final ArrayList<Promise<Void>> promises = new ArrayList<Promise<Void>>();
        for (final AssertionResultTo assertion : assertions) {
            // All chains are created before any is awaited, and each one updates only its own
            // assertion object.
            promises.add(evaluateAndCheck(assertion, result, environmentsDao, repositoryDao));
        }
        // The joined promise resolves once all chains have settled, and its list of values is
        // dropped by casting to Void.
        return Promises.all(promises).castToVoidPromise();
    }

    /**
     * Checks response latency in milliseconds: the received time minus the sent time. For example,
     * sent at 1000 and received at 1250 gives 250; with Less and an expected value of 300, the
     * state becomes Ok. The parameter is the full client result, not just the HTTP response,
     * because the timestamps live there.
     */
    private Promise<Void> checkResponse(AssertionResultTo assertion, HttpClientResultTo response) {
        Integer expectedValue = null;
        // A non-blank evaluated value wins over the raw value; otherwise the raw text is used as
        // typed.
        final String stringValue = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion
                .getEvaluatedValue() : assertion.getValue();
        if (!StringUtils.isBlank(stringValue)) {
            try {
                // The text is trimmed before parsing, so " 250 " parses to 250, while "2.5" or
                // "250ms" throws and ends as Error.
                expectedValue = Integer.valueOf(stringValue.trim());
            } catch (final Exception e) {
                assertion.setState(AssertionResultTo.State.Error);
                assertion.addErrorMessage("Value &lt;"
                        + htmlKit.escape(stringValue.trim()) + "&gt; is not a number.");
                return Promises.of();
            }
        }
        // Reached when both the evaluated and raw values are blank; this is reported as Error,
        // with empty brackets in the message.
        if (expectedValue == null) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("Value &lt;&gt; is not a number.");
            return Promises.of();
        }

        // The expected value is validated before this null check, so a bad number is reported even
        // when no response exists.
        if (response == null) {
            return Promises.of();
        }

        // If either timestamp is missing, neither the actual value nor the state is set.
        if (response.getRequestSent() != null && response.getResponseReceived() != null) {
            final long latency = response.getResponseReceived().getTime()
                    - response.getRequestSent().getTime();

            assertion.setActualValue(String.valueOf(latency));

            // Only equality and ordering comparisons are handled; Exists, Contains and the like
            // match no case and leave the state null.
            switch (assertion.getComparison()) {
                case Equals:
                    // The int expected value is widened to long for each comparison with latency.
                    if (expectedValue.intValue() == latency) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Expected latency: &lt;" + expectedValue
                                + "&gt; ms but was: &lt;" + latency + "&gt; ms.");
                    }
                    break;
                case DoesNotEqual:
                    if (expectedValue.intValue() != latency) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Expected latency: &lt;" + expectedValue
                                + "&gt; ms is the same.");
                    }
                    break;
                case Less:
                    if (latency < expectedValue.intValue()) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Latency: &lt;" + latency
                                + "&gt; ms is not less than: &lt;" + expectedValue + "&gt; ms.");
                    }
                    break;
                case LessOrEqual:
                    if (latency <= expectedValue.intValue()) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Latency: &lt;" + latency
                                + "&gt; ms is not less or equal to: &lt;" + expectedValue
                                + "&gt; ms.");
                    }
                    break;
                case Greater:
                    if (latency > expectedValue.intValue()) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Latency: &lt;" + latency
                                + "&gt; ms is not greater than: &lt;" + expectedValue + "&gt; ms.");
                    }
                    break;
                case GreateOrEqual:
                    if (latency >= expectedValue.intValue()) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Latency: &lt;" + latency
                                + "&gt; ms is not greater or equal to: &lt;" + expectedValue
                                + "&gt; ms.");
                    }
                    break;
            }
        }
        return Promises.of();
    }

    /**
     * Compares the status reason phrase without regard to case. The actual message is trimmed in
     * Equals, but the expected text is not, so "ok" matches "OK " while " ok" does not. The actual
     * value is recorded before the comparison, even when it is null.
     */
    private Promise<Void> checkStatusMessage(AssertionResultTo assertion,
                                             final HttpResponseTo response) {
        if (response == null) {
            return Promises.of();
        }

        final String expectedValue = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion
                .getEvaluatedValue() : assertion.getValue();
        final String statusMessage = response.getStatus() != null ? response.getStatus()
                .getMessage() : null;

        assertion.setActualValue(statusMessage);

        switch (assertion.getComparison()) {
            case Equals:
                // A match needs both sides non-blank and equal ignoring case; two blank sides also
                // count as equal, so an empty expected value passes when the response has no
                // reason phrase.
                if ((!StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage) && expectedValue
                        .equalsIgnoreCase(statusMessage.trim()))
                        || (StringUtils.isBlank(expectedValue) && StringUtils.isBlank(statusMessage))) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected response status message: &lt;"
                            + (expectedValue != null ? htmlKit.escape(expectedValue) : "")
                            + "&gt; but was: &lt;"
                            + (statusMessage != null ? htmlKit.escape(statusMessage) : "") + "&gt;.");
                }
                break;
            case DoesNotEqual:
                // Ok when the sides differ ignoring case, or when exactly one of them is blank.
                // When both are blank, neither branch runs and the state stays null.
                if ((!StringUtils.isBlank(expectedValue)
                        && !StringUtils.isBlank(statusMessage) && !expectedValue
                        .equalsIgnoreCase(statusMessage.trim()))
                        || (StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage))
                        || (!StringUtils.isBlank(expectedValue) && StringUtils.isBlank(statusMessage))) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status message: &lt;"
                            + htmlKit.escape(expectedValue) + "&gt; is the same.");
                }
                break;
            case Exists:
                // Only the actual message matters here; the expected value is ignored.
                if (!StringUtils.isBlank(statusMessage)) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status message: &lt;"
                            + (statusMessage != null ? htmlKit.escape(statusMessage) : "")
                            + "&gt; is missing or is a blank expectedValue.");
                }
                break;
            case DoesNotExist:
                if (StringUtils.isBlank(statusMessage)) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status message: &lt;"
                            + htmlKit.escape(statusMessage) + "&gt; exits.");
                }
                break;
            case Contains:
                // A case-insensitive substring test without trimming, so "found" is contained in
                // "Not Found". A blank expected value leaves the state null.
                if (!StringUtils.isBlank(statusMessage) && !StringUtils.isBlank(expectedValue)
                        && statusMessage.toLowerCase().contains(expectedValue.toLowerCase())) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion
                            .addFailureMessage("Response status message: &lt;"
                                    + (statusMessage != null ? htmlKit.escape(statusMessage)
                                    : "")
                                    + "&gt; does not contain: &lt;"
                                    + htmlKit.escape(expectedValue) + "&gt;.");
                }
                break;
            case DoesNotContain:
                // If either the message or the expected value is blank, neither branch runs and
                // the state stays null, instead of becoming Ok or Failure.
                if (!StringUtils.isBlank(statusMessage) && !StringUtils.isBlank(expectedValue)
                        && !statusMessage.toLowerCase().contains(expectedValue.toLowerCase())) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status message: &lt;"
                            + htmlKit.escape(statusMessage) + "&gt; contains: &lt;"
                            + htmlKit.escape(expectedValue) + "&gt;.");
                }
                break;
            // Ordering comparisons have no meaning for a reason phrase, so the state stays null.
            case Greater:
            case GreateOrEqual:
            case Less:
            case LessOrEqual:
                break;
        }
        return Promises.of();
    }

    /**
     * Checks the numeric status code against a whole-number expected value. For example, expected
     * 200 with Equals and an actual 404 gives Failure, while Less than 300 with an actual 204
     * gives Ok. A non-number expected value is an Error whatever the response.
     */
    private Promise<Void> checkStatusCode(AssertionResultTo assertion, final HttpResponseTo response) {
        Integer expectedValue = null;
        final String expectedValueAsString = !StringUtils.isBlank(assertion
                .getEvaluatedValue()) ? assertion.getEvaluatedValue() : assertion.getValue();
        if (!StringUtils.isBlank(expectedValueAsString)) {
            try {
                expectedValue = Integer.valueOf(expectedValueAsString.trim());
            } catch (final Exception e) {
                assertion.setState(AssertionResultTo.State.Error);
                // The unparsable expected text is shown as the actual value so the user sees what
                // failed to parse.
                assertion.setActualValue(expectedValueAsString);
                assertion.addErrorMessage("Value &lt;"
                        + htmlKit.escape(expectedValueAsString.trim()) + "&gt; is not a number.");
                return Promises.of();
            }
        }
        if (expectedValue == null) {
            // A blank expected value is treated as not a number and reported as Error.
            return fillNotANumberInAssertion(assertion, expectedValueAsString);
        }

        if (response == null) {
            return Promises.of();
        }

        // The code is null when the response carries no status object.
        final Integer statusCode = response.getStatus() != null ? response.getStatus().getCode() : null;

        // String.valueOf on a null Integer gives the text "null", so a missing status shows up
        // that way as the actual value.
        assertion.setActualValue(String.valueOf(statusCode));

        switch (assertion.getComparison()) {
            case Equals:
                // Every comparison returns early with no state when the code is missing, so that
                // case is neither Ok nor Failure.
                if (statusCode == null) {
                    return Promises.of();
                }
                if (expectedValue.intValue() == statusCode.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected response status code: &lt;" + expectedValue
                            + "&gt; but was: &lt;" + statusCode + "&gt;.");
                }
                break;
            case DoesNotEqual:
                if (statusCode == null) {
                    return Promises.of();
                }
                if (expectedValue.intValue() != statusCode.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status code: &lt;" + expectedValue
                            + "&gt; is the same.");
                }
                break;
            case Less:
                if (statusCode == null) {
                    return Promises.of();
                }
                if (statusCode.intValue() < expectedValue.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status code: &lt;" + statusCode
                            + "&gt; is not less than: &lt;" + expectedValue + "&gt;.");
                }
                break;
            case LessOrEqual:
                if (statusCode == null) {
                    return Promises.of();
                }
                if (statusCode.intValue() <= expectedValue.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status code: &lt;" + statusCode
                            + "&gt; is not less or equal to: &lt;" + expectedValue + "&gt;.");
                }
                break;
            case Greater:
                if (statusCode == null) {
                    return Promises.of();
                }
                if (statusCode.intValue() > expectedValue.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status code: &lt;" + statusCode
                            + "&gt; is not greater than: &lt;" + expectedValue + "&gt;.");
                }
                break;
            case GreateOrEqual:
                if (statusCode == null) {
                    return Promises.of();
                }
                if (statusCode.intValue() >= expectedValue.intValue()) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response status code: &lt;" + statusCode
                            + "&gt; is not greater or equal to: &lt;" + expectedValue + "&gt;.");
                }
                break;
            // Existence and containment make no sense for a numeric code, so the state stays null.
            case Contains:
            case DoesNotContain:
            case DoesNotExist:
            case Exists:
                break;
        }
        return Promises.of();
    }

    /**
     * Shared Error path for checkStatusCode and checkBodyLength when the expected text is blank.
     * The blank text is still stored as the actual value, and the message shows empty brackets.
     */
    private Promise<Void> fillNotANumberInAssertion(AssertionResultTo assertion,
                                                    final String expectedValueAsString) {
        assertion.setState(AssertionResultTo.State.Error);
        assertion.setActualValue(expectedValueAsString);
        assertion.addErrorMessage("Value &lt;&gt; is not a number.");
        return Promises.of();
    }

    /**
     * Checks the body size taken from the blob, so no body text is read. A missing body or blob
     * counts as size 0; for example, expected 0 with Equals and no body gives Ok.
     */
    private Promise<Void> checkBodyLength(AssertionResultTo assertion, HttpResponseTo response) {
        Integer expectedValue = null;
        final String expectedValueAsString = !StringUtils.isBlank(assertion
                .getEvaluatedValue()) ? assertion.getEvaluatedValue() : assertion.getValue();
        if (!StringUtils.isBlank(expectedValueAsString)) {
            try {
                expectedValue = Integer.valueOf(expectedValueAsString.trim());
            } catch (final Exception e) {
                assertion.setState(AssertionResultTo.State.Error);
                assertion.setActualValue(expectedValueAsString);
                assertion.addErrorMessage("Value &lt;"
                        + htmlKit.escape(expectedValueAsString.trim()) + "&gt; is not a number.");
                return Promises.of();
            }
        }
        if (expectedValue == null) {
            return fillNotANumberInAssertion(assertion, expectedValueAsString);
        }

        if (response == null) {
            return Promises.of();
        }

        // The expected value was parsed and found non-null above, so unboxing it here cannot fail.
        final int value = expectedValue.intValue();
        final Blob responseBlob = response.getBody() != null
                && response.getBody().getBlob() != null ? response.getBody().getBlob() : emptyBlob;
        return checkBodyLength(assertion, value, responseBlob.size()).recoverOnReject();

    }

    /**
     * Stores the actual size before comparing, so it is visible even on Failure. Existence and
     * containment comparisons leave the state null.
     */
    private Promise<Void> checkBodyLength(AssertionResultTo assertion, int expectedValue, int actualValue) {
        assertion.setActualValue(String.valueOf(actualValue));

        switch (assertion.getComparison()) {
            case Equals:
                if (actualValue == expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected response body length: &lt;"
                            + expectedValue + "&gt; bytes but was: &lt;" + actualValue + "&gt; bytes.");
                }
                break;
            case DoesNotEqual:
                if (actualValue != expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body length: &lt;" + expectedValue
                            + "&gt; bytes is the same.");
                }
                break;
            case Less:
                if (actualValue < expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body length: &lt;" + actualValue
                            + "&gt; bytes is not less than: &lt;" + expectedValue + "&gt; bytes.");
                }
                break;
            case LessOrEqual:
                if (actualValue <= expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body length: &lt;" + actualValue
                            + "&gt; bytes is not less or equal to: &lt;" + expectedValue
                            + "&gt; bytes.");
                }
                break;
            case Greater:
                if (actualValue > expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body length: &lt;" + actualValue
                            + "&gt; bytes is not greater than: &lt;" + expectedValue
                            + "&gt; bytes.");
                }
                break;
            case GreateOrEqual:
                if (actualValue >= expectedValue) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body length: &lt;" + actualValue
                            + "&gt; bytes is not greater or equal to: &lt;" + expectedValue
                            + "&gt; bytes.");
                }
                break;
            case Contains:
            case DoesNotContain:
            case DoesNotExist:
            case Exists:
                break;
        }
        return Promises.of();
    }

    /**
     * Checks the body text against the trimmed expected value. A null response returns before
     * anything is recorded; a response without a body is read as the empty blob.
     */
    private Promise<Void> checkBodyContent(AssertionResultTo assertion, HttpResponseTo response) {
        if (response == null) {
            return Promises.of();
        }

        final String value = getNonBlankValue(assertion);
        final Blob responseBlob = response.getBody() != null
                && response.getBody().getBlob() != null ? response.getBody().getBlob() : emptyBlob;
        return checkBodyContent(assertion, value, responseBlob).recoverOnReject();
    }

    /**
     * Picks the evaluated value when it is non-blank and otherwise the raw value, trimmed either
     * way; it returns null when both are blank. For example, evaluated "  " and raw " abc " give
     * "abc".
     */
    private String getNonBlankValue(AssertionResultTo assertion) {
        if (!StringUtils.isBlank(assertion.getEvaluatedValue())) {
            return assertion.getEvaluatedValue().trim();
        } else if (!StringUtils.isBlank(assertion.getValue())) {
            return assertion.getValue().trim();
        }
        return null;
    }

    /**
     * Reads the blob text asynchronously and then runs the string comparison. A read failure
     * becomes a Failure with a fixed message, and the actual value and the comparison are skipped.
     */
    private Promise<Void> checkBodyContent(final AssertionResultTo assertion,
                                           final String expectedValue, final Blob actualContentBlob) {
        // Guards the read against a null assertion, since both callbacks below write to it.
        if (assertion == null) {
            return Promises.of();
        }

        return BlobUtils.read(blobReader, actualContentBlob)
                .doOnReject(new Consumer<Throwable>() {
                    @Override
                    public void consume(Throwable throwable) {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Cannot read response body.");
                    }
                })
                .doOnResolve(new Consumer<String>() {
                    @Override
                    public void consume(String actualContent) {
                        checkBodyContent(assertion, expectedValue, actualContent);
                    }
                })
                .castToVoidPromise();
    }

    /**
     * Starts from Ok, and each comparison can only lower the state to Failure, so any comparison
     * not handled below ends as Ok. The full body text, untrimmed, becomes the actual value.
     */
    private void checkBodyContent(AssertionResultTo assertion, String expectedValue,
                                      String actualContent) {

        assertion.setActualValue(actualContent);
        assertion.setState(AssertionResultTo.State.Ok);

        switch (assertion.getComparison()) {
            case Equals:
                // Equals with a blank body passes only when the expected value is also blank; with
                // a non-blank body it fails when the expected value is blank.
                if (StringUtils.isBlank(actualContent)) {
                    if (!StringUtils.isBlank(expectedValue)) {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Expected response body &lt;"
                                + htmlKit.escape(expectedValue) + "&gt; but was empty.");
                    }
                } else if (StringUtils.isBlank(expectedValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected empty body but body length was: &lt;"
                            + actualContent.length() + "&gt; bytes.");
                } else if (compare(actualContent, expectedValue.trim()) != 0) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected response body &lt;"
                            + htmlKit.escape(expectedValue.trim()) + "&gt; does not match.");
                }
                break;
            case DoesNotEqual:
                // Two blank sides count as the same; a blank on only one side leaves the preset Ok
                // in place.
                if (StringUtils.isBlank(expectedValue) && StringUtils.isBlank(actualContent)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body is the same.");
                } else if (!StringUtils.isBlank(actualContent) && !StringUtils.isBlank(expectedValue)
                        && compare(actualContent, expectedValue.trim()) == 0) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Expected response body &lt;"
                            + htmlKit.escape(expectedValue.trim()) + "&gt; does not match.");
                }
                break;
            // Exists and DoesNotExist look only at the body; the expected value plays no part.
            case Exists:
                if (StringUtils.isBlank(actualContent)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body does not exist.");
                }
                break;
            case DoesNotExist:
                if (!StringUtils.isBlank(actualContent)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body exists.");
                }
                break;
            case Contains:
                // Case-sensitive substring test, unlike the status message and header checks. A
                // blank expected value keeps Ok, and a blank body fails whenever something is
                // expected.
                if (!StringUtils.isBlank(expectedValue)
                        && ((!StringUtils.isBlank(actualContent) && !actualContent.contains(expectedValue.trim()))
                        || StringUtils.isBlank(actualContent))) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body does not contain &lt;"
                            + htmlKit.escape(expectedValue.trim()) + "&gt;.");
                }
                break;
            case DoesNotContain:
                // Fails only when both sides are non-blank and the body holds the trimmed expected
                // text; every other case keeps Ok.
                if (!StringUtils.isBlank(expectedValue)
                        && !StringUtils.isBlank(actualContent)
                        && actualContent.contains(expectedValue.trim())) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response body contains &lt;"
                            + htmlKit.escape(expectedValue.trim()) + "&gt;.");
                }
                break;
            // Ordering is not checked for body text, so these keep the Ok set at the start.
            case Greater:
            case GreateOrEqual:
            case Less:
            case LessOrEqual:
                break;
        }
    }

    /**
     * Checks one response header chosen by name: the evaluated path first, otherwise the raw path.
     * A blank name is an Error. Missing headers fail every comparison except DoesNotExist.
     */
    private Promise<Void> checkHeader(AssertionResultTo assertion, HttpResponseTo response) {
        if (response == null) {
            return Promises.of();
        }
        final String headerName = StringUtils.firstNotBlank(assertion.getEvaluatedPath(),
                assertion.getPath()).orElse(null);
        if (StringUtils.isBlank(headerName)) {
            assertion.setState(AssertionResultTo.State.Error);
            assertion.addErrorMessage("Response header name is required.");
            return Promises.of();
        }
        final String expectedHeaderValue = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion
                .getEvaluatedValue() : assertion.getValue();
        // A header may occur several times; its values are joined with commas, so "a" and "b"
        // become "a,b". A null or empty list is treated as a missing header.
        final List<String> headerValues = HeaderUtils.findHeaderValue(response.getHeaders(),
                headerName);
        final String headerValue = Objects.isNullOrEmpty(headerValues) ? null
                : StringUtils.joiner(headerValues).joinWith(",");

        // Stores the joined value, or null when the header is missing, before comparing.
        assertion.setActualValue(headerValue);

        switch (assertion.getComparison()) {
            case Equals:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else {
                    // A blank expected value always fails Equals here. Otherwise compare decides:
                    // "120" equals "120", "1.0" equals "1" through the decimal step, and text is
                    // matched ignoring case.
                    if ((!StringUtils.isBlank(expectedHeaderValue)
                            && !StringUtils.isBlank(headerValue) && compare(expectedHeaderValue, headerValue) == 0)) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Expected header &lt;"
                                + htmlKit.escape(headerName) + "&gt; value: &lt;"
                                + (expectedHeaderValue != null ? htmlKit.escape(expectedHeaderValue) : "")
                                + "&gt; but was: &lt;" + htmlKit.escape(headerValue) + "&gt;.");
                    }
                }
                break;
            case DoesNotEqual: {
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else {
                    // Ok when either side is blank or compare finds them different; Failure only
                    // when both are present and compare returns 0.
                    if (StringUtils.isBlank(expectedHeaderValue)
                            || StringUtils.isBlank(headerValue) || compare(expectedHeaderValue, headerValue) != 0) {
                        assertion.setState(AssertionResultTo.State.Ok);
                    } else {
                        assertion.setState(AssertionResultTo.State.Failure);
                        assertion.addFailureMessage("Response header &lt;"
                                + htmlKit.escape(headerName) + "&gt; value: &lt;"
                                + htmlKit.escape(headerValue)
                                + "&gt; is the same.");
                    }
                }
                break;
            }
            case Less:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && compare(headerValue, expectedHeaderValue) < 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue) + "&gt; is not less than: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;
            case LessOrEqual:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && compare(headerValue, expectedHeaderValue) <= 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue)
                            + "&gt; is not less or equal to: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;
            case Greater:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && compare(headerValue, expectedHeaderValue) > 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue)
                            + "&gt; is not greater than: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;
            case GreateOrEqual:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && compare(headerValue, expectedHeaderValue) >= 0) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue)
                            + "&gt; is not greater or equal to: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;
            case Exists:
                // Tests only presence: a header whose value is blank still exists.
                if (headerValue != null) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                }
                break;
            case DoesNotExist:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; exists.");
                }
                break;
            case Contains:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && headerValue.toLowerCase().contains(expectedHeaderValue.toLowerCase())) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue)
                            + "&gt; does not contain: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;

            case DoesNotContain:
                if (headerValue == null) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; does not exist.");
                } else if (!StringUtils.isBlank(headerValue)
                        && !StringUtils.isBlank(expectedHeaderValue)
                        && !headerValue.toLowerCase().contains(expectedHeaderValue.toLowerCase())) {
                    assertion.setState(AssertionResultTo.State.Ok);
                } else if (!StringUtils.isBlank(expectedHeaderValue)) {
                    assertion.setState(AssertionResultTo.State.Failure);
                    assertion.addFailureMessage("Response header &lt;"
                            + htmlKit.escape(headerName) + "&gt; value: &lt;"
                            + htmlKit.escape(headerValue)
                            + "&gt; contains: &lt;"
                            + htmlKit.escape(expectedHeaderValue) + "&gt;.");
                }
                break;
        }
        return Promises.of();
    }

    /**
     * Orders two strings, trying whole numbers, then decimals, then HTTP dates, then
     * case-insensitive text. "9" against "10" gives a negative result numerically, though plain
     * text order would put "9" after "10". Each step runs only if the previous Maybe came back
     * empty.
     */
    private int compare(String v1, String v2) {
        if (!StringUtils.isBlank(v1) && !StringUtils.isBlank(v2)) {
            Maybe<Integer> result = Maybe.ofThrowable(new BiFunction<String, String, Integer>() {
                @Override
                public Integer apply(String firstParam, String secondParam) {
                    final Long l1 = Long.valueOf(firstParam);
                    final Long l2 = Long.valueOf(secondParam);
                    // Long.compareTo yields -1, 0 or 1; "010" and "10" compare as 0.
                    return l1.compareTo(l2);
                }
            }, v1, v2);
            if (result.isPresent()) {
                return result.get();
            }

            result = Maybe.ofThrowable(new BiFunction<String, String, Integer>() {
                @Override
                public Integer apply(String firstParam, String secondParam) {
                    // Reached when either side is not a whole number; "1e3" against "999" compares
                    // 1000.0 with 999.0 and gives a positive result.
                    final Double d1 = Double.valueOf(firstParam);
                    final Double d2 = Double.valueOf(secondParam);
                    return d1.compareTo(d2);
                }
            }, v1, v2);
            if (result.isPresent()) {
                return result.get();
            }

            // Both sides must parse as HTTP dates; if either gives null, this step is skipped and
            // text order is used.
            final Date d1 = httpDate.valueOf(v1);
            final Date d2 = httpDate.valueOf(v2);
            if (d1 != null && d2 != null) {
                return d1.compareTo(d2);
            }

            // The final fallback, so "abc" and "ABC" compare as 0.
            return v1.compareToIgnoreCase(v2);
        } else if (StringUtils.isBlank(v1) && StringUtils.isBlank(v2)) {
            return 0;
        } else if (!StringUtils.isBlank(v1)) {
            return 1;
        }
        return -1;
    }

    /**
     * Used in place of a missing response body, so length and text checks treat a body-less
     * response as an empty body of size 0. It keeps no state, so one static instance serves all
     * calls.
     */
    private static final Blob emptyBlob = new Blob() {

        @Override
        public int size() {
            return 0;
        }

        @Override
        public String type() {
            return null;
        }

        @Override
        public String name() {
            return null;
        }

        @Override
        public boolean isInferredType() {
            return false;
        }

        // Reports empty along with size 0 and no type or name.
        @Override
        public boolean isEmpty() {
            return true;
        }
    };

}
