/*
 * Checks a list of test assertions against one HTTP client result and writes each outcome onto its
 * AssertionResultTo: a state (Ok, Failure, Error, None, or left unset), the actual value that was
 * compared, and escaped messages. evaluateAndCheck first clears earlier results. It then evaluates
 * the assertion's path and value through ScriptService, one after the other, and falls back to the
 * raw text when a script evaluation rejects. checkEvaluatedAssertion then picks a check by
 * subject: latency, status message or code, body length or content, headers, or the JSON and XML
 * sub-engines built in the constructor. Only script evaluation and reading the body blob are
 * asynchronous; the other checks finish at once and return already resolved promises.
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
import com.obletix.client.platform.XPathApi;
import com.obletix.client.platform.blob.Blob;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.ScriptService;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionResultTo.AssertionState;
import com.obletix.client.tests.asserts.AssertionTo;
import com.obletix.client.tests.asserts.AssertionTo.Comparison;
import com.obletix.client.tests.asserts.RegularExpressionEngine;
import com.obletix.client.utils.BlobUtils;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.RegularExpression;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * No per-assertion data is held in fields; every result is written into the AssertionResultTo
 * passed in, so the collaborators below are the only state shared across calls.
 */
public class AssertionEngineImpl implements AssertionEngine {

  /**
   * Recorded as a warning by checkHeaderLength when the expected header length does not parse as
   * an int.
   */
  static final String WARNING_MESSAGE_LENGTH_EXPECTED_INTEGER = "Expected length must be a valid integer.";
  /**
   * These length templates take the expected length first and the actual length second, matching
   * the argument order in checkHeaderLength's format call.
   */
  static final String ERROR_MESSAGE_LENGTH = "Length should be equal to %s but was %s.";
  static final String ERROR_MESSAGE_LENGTH_LESS_OR_EQUAL = "Length should be less than or equal to %s but was %s.";
  static final String ERROR_MESSAGE_LENGTH_GREATER_OR_EQUAL = "Length should be greater than or equal to %s but was %s.";
  static final String WARNING_MESSAGE_LENGTH_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL = "Length operator is not compatible with boolean, number and null values.";
  static final String WARNING_MESSAGE_CONTAINS_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL = "null, number and boolean are not supported by the \"Contains\" operator.";
  static final String WARNING_MESSAGE_DOES_NOT_CONTAIN_NOT_COMPATIBLE_WITH_BOOLEAN_NUMBER_NULL = "null, number and boolean are not supported by the \"Does not contain\" operator.";

  /**
   * Parses HTTP date strings inside compare, so header values that are dates are ordered by time
   * rather than as text.
   */
  private final HttpDate httpDate;
  /**
   * Turns the response body blob into text in the asynchronous checkBodyContent overload.
   */
  private final BlobReader blobReader;
  /**
   * Escapes every expected value, actual value and header name placed into a message, because
   * messages can carry HTML such as the help link in regex errors.
   */
  private final HtmlKit htmlKit;
  private final ScriptService scriptService;

  /**
   * Built in the constructor and owned by this instance; they handle the ResponseXmlBody and
   * ResponseJsonBody subjects.
   */
  private final XmlAssertionEngineImpl xmlAssertionEngine;
  private final JsonAssertionEngineImpl jsonAssertionEngine;
  private final RegularExpressionEngine regularExpressionEngine;

  public AssertionEngineImpl(
      final JsonEngine jsonEngine,
      final XPathApi xPathApi,
      final RegularExpressionEngine regularExpressionEngine,
      final HttpDate httpDate,
      final BlobReader blobReader,
      final HtmlKit htmlKit,
      final ScriptService scriptService) {
    super();
    this.httpDate = httpDate;
    this.blobReader = blobReader;
    this.htmlKit = htmlKit;
    this.scriptService = scriptService;

    // The sub-engines are given the same regex engine, date parser, blob reader and escaper that
    // this class receives.
    this.xmlAssertionEngine = new XmlAssertionEngineImpl(xPathApi, regularExpressionEngine, httpDate, blobReader, htmlKit);
    this.jsonAssertionEngine = new JsonAssertionEngineImpl(jsonEngine, regularExpressionEngine, httpDate, blobReader, htmlKit);
    this.regularExpressionEngine = regularExpressionEngine;
  }

  /**
   * Attempts to evaluate the value expected by the assertion, then checks the assertion.
   */
  private Promise<Void> evaluateAssertionValueAndCheck(final AssertionResultTo assertion,
      final HttpClientResultTo result, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
    // A blank value skips script evaluation; evaluatedValue stays null from the reset in
    // evaluateAndCheck, so the checks use the raw value.
    final String value = assertion.getValue();
    if (StringUtils.isBlank(value)) {
      return checkEvaluatedAssertion(assertion, result);
    }
    // On success the evaluated text is stored before checking. On rejection the error is dropped
    // and the check still runs with whatever evaluated value is present, so a bad script does not
    // keep the assertion from being checked.
    return scriptService.evaluate(value, environmentsDao, repositoryDao)
    .flatMap(new Function<String, Promise<Void>>() {
      @Override
      public Promise<Void> apply(final String evaluatedValue) {
        assertion.setEvaluatedValue(evaluatedValue);
        return checkEvaluatedAssertion(assertion, result);
      }
    })
    .flatRecoverOnReject(new Function<Throwable, Promise<Void>>() {
      @Override
      public Promise<Void> apply(final Throwable whatever) {
        return checkEvaluatedAssertion(assertion, result);
      }
    });
  }

  private Promise<Void> checkEvaluatedAssertion(final AssertionResultTo assertionResult, final HttpClientResultTo httpClientResult) {
    // A null subject or a null client result marks the assertion None and clears its messages; no
    // comparison is tried.
    if(assertionResult.getSubject() == null || httpClientResult == null) {
      assertionResult.setAssertionState(AssertionState.None);
      assertionResult.getMessages().clear();
      return Promises.of();
    }
    // The response may still be null here; each check below except checkResponse returns without
    // setting a state when it is.
    final HttpResponseTo response = httpClientResult.getResponse();
    switch (assertionResult.getSubject()) {
      case Response:
        return checkResponse(assertionResult, httpClientResult);
      case ResponseStatus:
        // One subject covers both status checks: only the exact ResponseStatusMessage path selects
        // the message check, and any other path, null included, checks the numeric code. The raw
        // path is used here, not the evaluated one.
        if (AssertionTo.SubjectAndPath.ResponseStatusMessage.path.equals(assertionResult.getPath())) {
          return checkStatusMessage(assertionResult, response);
        }
        return checkStatusCode(assertionResult, response);
      case ResponseBody:
        // Same split for the body: the ResponseBodyLength path compares byte counts; any other
        // path compares the body text.
        if (AssertionTo.SubjectAndPath.ResponseBodyLength.path.equals(assertionResult.getPath())) {
          return checkBodyLength(assertionResult, response);
        }
        return checkBodyContent(assertionResult, response);
      case ResponseJsonBody:
        return jsonAssertionEngine.checkBody(assertionResult, response);
      case ResponseXmlBody:
        return xmlAssertionEngine.checkBody(assertionResult, response);
      case ResponseHeader:
        return checkHeader(assertionResult, response);
      // Subjects not listed leave the state unset and resolve at once.
      default:
        return Promises.of();
    }
  }

  @Override
  public Promise<Void> evaluateAndCheck(final List<AssertionResultTo> assertions,
      final HttpClientResultTo result, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
    // A null or empty list resolves at once with nothing changed.
    if (Objects.isNullOrEmpty(assertions)) {
      return Promises.of();
    }
    // All assertions start together and Promises.all waits for every one; each chain writes only
    // to its own assertion object, so the chains do not share results.
    final ArrayList<Promise<Void>> promises = new ArrayList<Promise<Void>>();
    for (final AssertionResultTo assertion : assertions) {
      promises.add(evaluateAndCheck(assertion, result, environmentsDao, repositoryDao));
    }
    return Promises.all(promises).castToVoidPromise();
  }

  @Override
  public Promise<Void> evaluateAndCheck(final AssertionResultTo assertion,
      final HttpClientResultTo result, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {

    /* Make sure the 'status' field has been reset to null before script evaluation*/
    assertion.setAssertionState(null);
    // Clearing the evaluated fields matters because the checks prefer a non-blank evaluated value
    // over the raw one; a leftover value from an earlier run would otherwise be used as the
    // expected value.
    assertion.setEvaluatedPath(null);
    assertion.setEvaluatedValue(null);
    /* Clean up previous messages */
    assertion.getMessages()
      .clear();

    /* If the assertion is not enabled, or if it uses a null subject or comparison: do nothing.
       Such an assertion is considered to be unchecked. */
    if (!EntityUtils.isEnabled(assertion)
        || assertion.getSubject() == null
        || assertion.getComparison() == null) {
      // The state remains null here, which differs from the None state that
      // checkEvaluatedAssertion sets for a missing subject or result.
      return Promises.of();
    }

    final String path = assertion.getPath();
    // A blank path goes straight to value evaluation with evaluatedPath left null.
    if (StringUtils.isBlank(path)) {
      return evaluateAssertionValueAndCheck(assertion, result, environmentsDao, repositoryDao);
    }
    // The path is evaluated before the value, so evaluatedPath is set before any check reads it.
    // If path evaluation rejects, evaluatedPath stays null and checkHeader falls back to the raw
    // path.
    return scriptService.evaluate(path, environmentsDao, repositoryDao)
    // Success: evaluate the expected value and go ahead
    .flatMap(new Function<String, Promise<Void>>() {
      public Promise<Void> apply(final String evaluatedPath) {
        assertion.setEvaluatedPath(evaluatedPath);
        return evaluateAssertionValueAndCheck(assertion, result, environmentsDao, repositoryDao);
      }
      /* Error: go ahead without an evaluated path */
    })
    .flatRecoverOnReject(new Function<Throwable, Promise<Void>>() {
      public Promise<Void> apply(final Throwable whatever) {
        return evaluateAssertionValueAndCheck(assertion, result, environmentsDao, repositoryDao);
      }
    });
  }

  private Promise<Void> checkResponse(final AssertionResultTo assertion,
      final HttpClientResultTo httpClientResult) {

    // Matches tests a regex against the latency text and needs no number; every other comparison
    // needs an integer and stops here with an Error state when the value does not parse.
    Integer expectedValue = null;
    if (assertion.getComparison() != Comparison.Matches) {
      expectedValue = getIntegerExpectedValueOrFailAssertion(assertion);
      if (expectedValue == null) {
        return Promises.of();
      }
    }
    // If either timestamp is missing, no state and no actual value are set, and the promise still
    // resolves.
    if (httpClientResult.getRequestSent() != null
        && httpClientResult.getResponseReceived() != null) {

      // Latency is the received time minus the sent time in milliseconds; for example, sent at
      // 1000 and received at 1250 gives 250, stored as the actual value "250".
      final long latency = httpClientResult.getResponseReceived().getTime() - httpClientResult.getRequestSent().getTime();
      assertion.setActualValue(String.valueOf(latency));
      switch (assertion.getComparison()) {
        case Equals:
          // The Integer expected value is unboxed and widened to long, so this compares numbers,
          // not object references.
          if (expectedValue == latency) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Expected latency: " + expectedValue + " ms but was: "
                + latency + " ms.");
          }
          break;
        case DoesNotEqual:
          if (expectedValue != latency) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Expected latency: " + expectedValue + " ms is the same.");
          }
          break;
        case Less:
          if (latency < expectedValue) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Latency: " + latency + " ms is not less than: "
                + expectedValue + " ms.");
          }
          break;
        case LessOrEqual:
          if (latency <= expectedValue) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Latency: " + latency + " ms is not less or equal to: "
                + expectedValue + " ms.");
          }
          break;
        case Greater:
          if (latency > expectedValue) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Latency: " + latency + " ms is not greater than: "
                + expectedValue + " ms.");
          }
          break;
        case GreateOrEqual:
          if (latency >= expectedValue) {
            assertion.setAssertionState(AssertionState.Ok);
          } else {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Latency: " + latency + " ms is not greater or equal to: "
                + expectedValue + " ms.");
          }
          break;
        case Matches:
          // The regex is tested against the decimal latency text, for example "250", so a pattern
          // such as 2.. matches any three-digit latency starting with 2.
          checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion,
              Long.toString(latency));
          break;
      }
    }
    return Promises.of();
  }

  private Promise<Void> checkStatusMessage(final AssertionResultTo assertion,
      final HttpResponseTo response) {
    // With no response, the assertion keeps the null state set by evaluateAndCheck.
    if (response == null) {
      return Promises.of();
    }
    // A non-blank evaluated value wins over the raw value; the expected text is not trimmed here.
    final String expectedValue = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion
        .getEvaluatedValue() : assertion.getValue();
    // A missing status object gives a null message, which the branches below treat as blank.
    final String statusMessage = response.getStatus() != null ? response.getStatus().getMessage()
        : null;
    assertion.setActualValue(statusMessage);
    switch (assertion.getComparison()) {
      case Equals:
        // Equals ignores case and trims only the actual message: expected "ok" against actual "OK
        // " passes. When both sides are blank, that also counts as Ok.
        if ((!StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage) && expectedValue
            .equalsIgnoreCase(statusMessage.trim()))
            || (StringUtils.isBlank(expectedValue) && StringUtils.isBlank(statusMessage))) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion
              .addFailureMessage("Expected response status message: "
                  + (expectedValue != null ? htmlKit.escape(expectedValue) : "") + " but was: "
                  + (statusMessage != null ? htmlKit.escape(statusMessage) : "") + ".");
        }
        break;
      case DoesNotEqual:
        // DoesNotEqual passes when exactly one side is blank, or when both are non-blank and
        // differ ignoring case. A Failure is only recorded for a non-blank expected value, so two
        // blank sides leave the state unset.
        if ((!StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage) && !expectedValue
            .equalsIgnoreCase(statusMessage.trim()))
            || (StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage))
            || (!StringUtils.isBlank(expectedValue) && StringUtils.isBlank(statusMessage))) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response status message: "
                + htmlKit.escape(expectedValue) + " is the same.");
          }
        }
        break;
      case Matches:
        // The regex comes from the raw value, and the status message passed in may be null.
        checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion, statusMessage);
        break;
      case Exists:
        // Exists means a non-blank message, so a message of only spaces counts as missing.
        if (!StringUtils.isBlank(statusMessage)) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status message: "
              + (statusMessage != null ? htmlKit.escape(statusMessage) : "")
              + " is missing or is a blank expectedValue.");
        }
        break;
      case DoesNotExist:
        if (StringUtils.isBlank(statusMessage)) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status message: "
              + htmlKit.escape(statusMessage) + " exists.");
        }
        break;
      case Contains:
      case LegacyContains:
        // Contains and LegacyContains behave the same here: a case-insensitive substring test on
        // the untrimmed message. A blank expected value records nothing.
        if (!StringUtils.isBlank(statusMessage) && !StringUtils.isBlank(expectedValue)
            && statusMessage.toLowerCase().contains(expectedValue.toLowerCase())) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response status message: "
                + (statusMessage != null ? htmlKit.escape(statusMessage) : "")
                + " does not contain: " + htmlKit.escape(expectedValue)
                + ".");
          }
        }
        break;
      case DoesNotContain:
        // Passes only when both sides are non-blank and the substring is absent. When either side
        // is blank, the state is left unset.
        if ((!StringUtils.isBlank(statusMessage) && !StringUtils.isBlank(expectedValue) && !statusMessage
            .toLowerCase().contains(expectedValue.toLowerCase()))) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedValue) && !StringUtils.isBlank(statusMessage)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response status message: "
                + htmlKit.escape(statusMessage) + " contains: "
                + htmlKit.escape(expectedValue)
                + ".");
          }
        }
        break;
    }
    return Promises.of();
  }

  /**
   * Reads the expected value as an int for numeric subjects, preferring a non-blank evaluated
   * value. For example, " 200 " trims to 200. Blank text, text such as "2xx", or a number outside
   * int range such as "3000000000" instead sets Error, stores the bad text as the actual value,
   * adds an error message and returns null, which every caller must treat as a stop.
   */
  private Integer getIntegerExpectedValueOrFailAssertion(final AssertionResultTo assertion) {

    String expectedValueAsString = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion
        .getEvaluatedValue() : assertion.getValue();
    if (!StringUtils.isBlank(expectedValueAsString)) {
      try {
        // Integer.valueOf throws NumberFormatException for both non-digits and overflow, so both
        // reach the Error branch below.
        return Integer.valueOf(expectedValueAsString.trim());
      } catch (NumberFormatException e) {
        // do nothing, default message will be set below
      }
    }
    assertion.setAssertionState(AssertionState.Error);
    assertion.setActualValue(expectedValueAsString);
    assertion.addErrorMessage("Value "
        + (expectedValueAsString != null ? htmlKit.escape(expectedValueAsString.trim()) : "")
        + " is not a number.");
    return null;
  }

  private Promise<Void> checkStatusCode(final AssertionResultTo assertion,
      final HttpResponseTo response) {

    // Without a response, the code check records nothing.
    if (response == null) {
      return Promises.of();
    }
    Integer expectedValue = null;
    if (assertion.getComparison() != Comparison.Matches) {
      expectedValue = getIntegerExpectedValueOrFailAssertion(assertion);
      if (expectedValue == null) {
        return Promises.of();
      }
    }
    // A missing status gives a null code; String.valueOf then stores the text "null" as the actual
    // value, and every comparison below leaves the state unset.
    final Integer statusCode = response.getStatus() != null ? response.getStatus().getCode()
        : null;
    assertion.setActualValue(String.valueOf(statusCode));
    switch (assertion.getComparison()) {
      case Equals:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        // Comparing intValue() results avoids comparing two Integer objects by reference, which
        // could fail for equal codes above the small-integer cache.
        if (expectedValue.intValue() == statusCode.intValue()) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Expected response status code: " + expectedValue
              + " but was: " + statusCode + ".");
        }
        break;
      case DoesNotEqual:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        if (expectedValue.intValue() != statusCode.intValue()) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status code: " + expectedValue + " is the same.");
        }
        break;
      case Less:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        // The relational operators unbox both Integers, so these comparisons are numeric; for
        // example, 404 < 500 passes.
        if (statusCode < expectedValue) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status code: " + statusCode
              + " is not less than: " + expectedValue + ".");
        }
        break;
      case LessOrEqual:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        if (statusCode <= expectedValue) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status code: " + statusCode
              + " is not less or equal to: " + expectedValue + ".");
        }
        break;
      case Greater:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        if (statusCode > expectedValue) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status code: " + statusCode
              + " is not greater than: " + expectedValue + ".");
        }
        break;
      case GreateOrEqual:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        if (statusCode >= expectedValue) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response status code: " + statusCode
              + " is not greater or equal to: " + expectedValue + ".");
        }
        break;
      case Matches:
        if (statusCode == null) {
          // The state of the assertion is left unset.
          break;
        }
        checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion,
            Integer.toString(statusCode));
        break;
    }
    return Promises.of();
  }

  /**
   * Takes the pattern from the raw value, not the evaluated one. When the pattern has parse
   * errors, they are joined with spaces, a help link is appended, and the state becomes Error
   * without running the match. Otherwise Ok or Failure follows from the regex engine's test on
   * actualValue, which callers may pass as null.
   */
  static void checkMatchDontEvaluateExpectedValue(final RegularExpressionEngine regularExpressionEngine,
      final HtmlKit htmlKit,
      final AssertionResultTo assertion, final String actualValue) {
    final RegularExpression regex = RegularExpression.parse(assertion.getValue());
    if (!regex.errors.isEmpty()) {
      final String errorMessage = StringUtils.joiner(regex.errors)
          .joinWith(" ")
          + StringUtils
          .format(
              " Need help crafting your Regexp ? Have a look at <a href=\"%s\" target=\"_blank\">our documentation</a>.",
              "https://help.example/access/sources/CLOUD/topic?pageid=tester_assertion_operators");
      assertion.addErrorMessage(errorMessage);
      assertion.setAssertionState(AssertionState.Error);
      return;
    }
    // If the pattern parsed, only the test result decides between Ok and Failure; any earlier
    // state on the assertion is overwritten.
    if (regularExpressionEngine.test(regex, actualValue)) {
      assertion.setAssertionState(AssertionState.Ok);
    } else {
      assertion.setAssertionState(AssertionState.Failure);
      assertion.addFailureMessage("Value was expected to match "
          + (assertion.getValue() != null ? htmlKit.escape(assertion.getValue()) : null)
          + " but was " + htmlKit.escape(actualValue));
    }
  }

  private Promise<Void> checkBodyLength(final AssertionResultTo assertion,
      final HttpResponseTo response) {
    if (response == null) {
      return Promises.of();
    }
    // A missing body or blob counts as zero bytes through emptyBlob, so a length check never sees
    // a null size.
    final int responseSize = response.getBody() != null && response.getBody().getBlob() != null ?
        response.getBody().getBlob().size() :
        emptyBlob.size();
    // The expected value is parsed after the size is computed; a parse failure returns before the
    // actual value is recorded.
    Integer expectedValueAsInteger = null;
    if (assertion.getComparison() != Comparison.Matches) {
      expectedValueAsInteger = getIntegerExpectedValueOrFailAssertion(assertion);
      if (expectedValueAsInteger == null) {
        return Promises.of();
      }
    }
    assertion.setActualValue(Integer.toString(responseSize));
    switch (assertion.getComparison()) {
      case Equals:
        // The Integer is unboxed, so equal sizes compare by value; for example, a 512-byte body
        // against "512" passes.
        if (responseSize == expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Expected response body length: "
              + expectedValueAsInteger + " bytes but was: " + responseSize
              + " bytes.");
        }
        break;
      case DoesNotEqual:
        if (responseSize != expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body length: " + expectedValueAsInteger
              + " bytes is the same.");
        }
        break;
      case Less:
        if (responseSize < expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body length: " + responseSize
              + " bytes is not less than: " + expectedValueAsInteger + " bytes.");
        }
        break;
      case LessOrEqual:
        if (responseSize <= expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body length: " + responseSize
              + " bytes is not less or equal to: " + expectedValueAsInteger + " bytes.");
        }
        break;
      case Greater:
        if (responseSize > expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body length: " + responseSize
              + " bytes is not greater than: " + expectedValueAsInteger + " bytes.");
        }
        break;
      case GreateOrEqual:
        if (responseSize >= expectedValueAsInteger) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body length: " + responseSize
              + " bytes is not greater or equal to: " + expectedValueAsInteger + " bytes.");
        }
        break;
      case Matches: {
        checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion,
            Integer.toString(responseSize));
        break;
      }
    }
    return Promises.of();
  }

  private Promise<Void> checkBodyContent(final AssertionResultTo assertion,
      final HttpResponseTo response) {
    if (response == null) {
      return Promises.of();
    }
    // The expected text is trimmed, or null when both evaluated and raw values are blank.
    String value = getNonBlankValue(assertion);
    final Blob responseBlob = response.getBody() != null && response.getBody().getBlob() != null ?
      response.getBody().getBlob() :
      emptyBlob;
    // A read failure is already recorded on the assertion by doOnReject in the overload below; it
    // is then recovered here so that one unreadable body does not reject the whole batch in
    // Promises.all.
    return checkBodyContent(assertion, value, responseBlob)
        .recoverOnReject();
  }

  /**
   * Returns the first non-blank of evaluated value and raw value, trimmed. For example, evaluated
   * "  " and raw " abc " gives "abc"; both blank gives null.
   */
  private String getNonBlankValue(final AssertionResultTo assertion) {
    if (!StringUtils.isBlank(assertion.getEvaluatedValue())) {
      return assertion.getEvaluatedValue().trim();
    } else if (!StringUtils.isBlank(assertion.getValue())) {
      return assertion.getValue().trim();
    }
    return null;
  }

  private Promise<Void> checkBodyContent(
      final AssertionResultTo assertion,
      final String expectedValue,
      final Blob actualContentBlob) {
    if (assertion == null) {
      return Promises.of();
    }
    // Reads the blob as text. A rejected read marks the assertion Failure, and a successful read
    // runs the synchronous comparison below with the decoded text.
    return BlobUtils.read(blobReader, actualContentBlob)
      .doOnReject (new Consumer<Throwable>() {
        @Override
        public void consume(final Throwable throwable) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Cannot read response body.");
        }
      })
      .doOnResolve(new Consumer<String>() {
        @Override
        public  void consume(final String actualContent) {
          checkBodyContent(assertion, expectedValue, actualContent);
        }
      })
      .castToVoidPromise();
  }

  private void checkBodyContent(
      final AssertionResultTo assertion,
      final String expectedValue,
      final String actualContent) {
    // The whole body text is stored as the actual value before comparing.
    assertion.setActualValue(actualContent);

    // pre-set the Assertion State to OK. Only change it in case of problem.
    assertion.setAssertionState(AssertionState.Ok);

    switch (assertion.getComparison()) {
      case Equals:
        // Equals passes when both sides are blank. Otherwise it uses compare, so "10" matches
        // "10.0" (the long parse fails and both doubles are 10.0) and "abc" matches "ABC"
        // (case-insensitive text comparison).
        if (StringUtils.isBlank(actualContent)) {
          if (!StringUtils.isBlank(expectedValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Expected response body " + htmlKit.escape(expectedValue) + " but was empty.");
          }
        } else {
          if (StringUtils.isBlank(expectedValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Expected empty body but body length was: "
                + actualContent.length() + " bytes.");
          } else if(compare(actualContent, expectedValue.trim()) != 0) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion
                .addFailureMessage("Expected response body " + htmlKit.escape(expectedValue.trim()) + " does not match.");
          }
        }
        break;
      case DoesNotEqual:
        // DoesNotEqual fails when both sides are blank or compare finds them equal; when exactly
        // one side is blank, it stays at the preset Ok.
        if (StringUtils.isBlank(expectedValue) && StringUtils.isBlank(actualContent)) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body is the same.");
        } else if (!StringUtils.isBlank(actualContent)
            && !StringUtils.isBlank(expectedValue)
          && compare(actualContent, expectedValue.trim()) == 0) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Expected response body "
              + htmlKit.escape(expectedValue.trim()) + " does not match.");
        }
        break;
      case Matches:
        // The match check overwrites the preset Ok state with its own result.
        checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion, actualContent);
        break;
      case Exists:
        // Exists and DoesNotExist depend only on whether the decoded body is blank.
        if (StringUtils.isBlank(actualContent)) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body does not exist.");
        }
        break;
      case DoesNotExist:
        if (!StringUtils.isBlank(actualContent)) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body exists.");
        }
        break;
      case Contains:
      case LegacyContains:
        // Unlike the status message check, this substring test is case-sensitive. A blank expected
        // value keeps Ok. A blank body fails whenever something non-blank is expected.
        if ( !StringUtils.isBlank(expectedValue) &&
            (
                ( !StringUtils.isBlank(actualContent) && !actualContent.contains(expectedValue.trim()) ||
                  StringUtils.isBlank(actualContent) )
            )
        ) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body does not contain "
              + htmlKit.escape(expectedValue.trim()) + ".");
        }
        break;
      case DoesNotContain:
        // Fails only when both sides are non-blank and the trimmed expected text occurs in the
        // body; every other case keeps Ok.
        if ( !StringUtils.isBlank(expectedValue) &&
             !StringUtils.isBlank(actualContent) &&
             actualContent.contains(expectedValue.trim())
           ) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response body contains "
              + htmlKit.escape(expectedValue.trim()) + ".");
        }
        break;
    }
  }

  private Promise<Void> checkHeader(final AssertionResultTo assertion, final HttpResponseTo response) {
    if (response == null) {
      return Promises.of();
    }
    // The header name is the evaluated path, or the raw path when that is blank; a header
    // assertion cannot run without one, so a blank name is an Error.
    final String headerName = StringUtils.firstNotBlank(assertion.getEvaluatedPath(), assertion.getPath()).orElse(null);
    if(StringUtils.isBlank(headerName)) {
      assertion.setAssertionState(AssertionState.Error);
      assertion.addErrorMessage("Response header name is required.");
      return Promises.of();
    }

    // The expected header value is not trimmed, unlike the body check.
    String expectedHeaderValue = !StringUtils.isBlank(assertion.getEvaluatedValue()) ? assertion.getEvaluatedValue() : assertion.getValue();
    // All values found for the name are joined with a comma; for example, values "a" and "b" give
    // "a,b". No values give null, which the branches below treat as a missing header.
    final List<String> headerValues = HeaderUtils.findHeaderValues(response.getHeaders(), headerName);
    final String headerValue = Objects.isNullOrEmpty(headerValues) ? null : StringUtils.joiner(headerValues).joinWith(",");
    assertion.setActualValue(headerValue);
    switch (assertion.getComparison()) {
      case Equals:
        // Equals fails for a missing header and for a blank expected value. Otherwise it uses
        // compare, so "200" equals "200.0" numerically.
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(expectedHeaderValue)
            && !StringUtils.isBlank(headerValue)
            && compare(expectedHeaderValue, headerValue) == 0) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Expected header "
              + htmlKit.escape(headerName) + " value: "
              + (expectedHeaderValue != null ? htmlKit.escape(expectedHeaderValue) : "") + " but was: "
              + htmlKit.escape(headerValue) + ".");
        }
        break;
      case DoesNotEqual:
        // DoesNotEqual fails for a missing header but passes when the expected value is blank,
        // since only an equal non-blank pair counts as the same.
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(expectedHeaderValue)
            && !StringUtils.isBlank(headerValue)
            && compare(expectedHeaderValue, headerValue) == 0) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
              + htmlKit.escape(headerName) + " value: "
              + htmlKit.escape(headerValue) + " is the same.");
        } else {
          assertion.setAssertionState(AssertionState.Ok);
        }
        break;
      case Less:
        // The ordering cases compare header value to expected value with compare, so "512" is less
        // than "1024" numerically even though plain text order would put it after. When the
        // expected value is blank, no state is set.
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(headerValue)
            && !StringUtils.isBlank(expectedHeaderValue)
            && compare(headerValue, expectedHeaderValue) < 0) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedHeaderValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response header "
                + htmlKit.escape(headerName) + " value: "
                + htmlKit.escape(headerValue) + " is not less than: "
                + htmlKit.escape(expectedHeaderValue) + ".");
          }
        }
        break;
      case LessOrEqual:
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(headerValue)
            && !StringUtils.isBlank(expectedHeaderValue)
            && compare(headerValue, expectedHeaderValue) <= 0) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedHeaderValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response header "
                + htmlKit.escape(headerName) + " value: "
                + htmlKit.escape(headerValue) + " is not less or equal to: "
                + htmlKit.escape(expectedHeaderValue) + ".");
          }
        }
        break;
      case Greater:
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(headerValue)
            && !StringUtils.isBlank(expectedHeaderValue)
            && compare(headerValue, expectedHeaderValue) > 0) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedHeaderValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response header "
                + htmlKit.escape(headerName) + " value: "
                + htmlKit.escape(headerValue) + " is not greater than: "
                + htmlKit.escape(expectedHeaderValue) + ".");
          }
        }
        break;
      case GreateOrEqual:
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        } else if (!StringUtils.isBlank(headerValue)
            && !StringUtils.isBlank(expectedHeaderValue)
            && compare(headerValue, expectedHeaderValue) >= 0) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedHeaderValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response header "
                + htmlKit.escape(headerName) + " value: "
                + htmlKit.escape(headerValue) + " is not greater or equal to: "
                + htmlKit.escape(expectedHeaderValue) + ".");
          }
        }
        break;
      case Matches:
        // Both the pattern and the joined header value, which may be null, go to the shared regex
        // check.
        checkMatchDontEvaluateExpectedValue(regularExpressionEngine, htmlKit, assertion, headerValue);
        break;
      case Exists:
        // Existence is judged by the joined value, so a header present with no values counts as
        // missing here.
        if (headerValue != null) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " does not exist.");
        }
        break;
      case DoesNotExist:
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          assertion.setAssertionState(AssertionState.Failure);
          assertion.addFailureMessage("Response header "
              + htmlKit.escape(headerName) + " exists.");
        }
        break;
      case Contains:
        // Contains defers to HeaderUtils.contains on the raw header list, while LegacyContains
        // below does a case-insensitive substring test on the joined text.
        checkHeaderContains(assertion, headerName, response, expectedHeaderValue, headerValue);
        break;
      case LegacyContains:
        if (headerValue == null) {
          assertion.setAssertionState(AssertionState.Failure);
          // LegacyContains messages wrap the name and values in escaped angle brackets, which the
          // other header messages do not.
          assertion.addFailureMessage("Response header &lt;"
                  + htmlKit.escape(headerName) + "&gt; does not exist.");
        } else if (!StringUtils.isBlank(headerValue)
                && !StringUtils.isBlank(expectedHeaderValue)
                && headerValue.toLowerCase().contains(expectedHeaderValue.toLowerCase())) {
          assertion.setAssertionState(AssertionState.Ok);
        } else {
          if (!StringUtils.isBlank(expectedHeaderValue)) {
            assertion.setAssertionState(AssertionState.Failure);
            assertion.addFailureMessage("Response header &lt;"
                    + htmlKit.escape(headerName) + "&gt; value: &lt;"
                    + htmlKit.escape(headerValue) + "&gt; does not contain: &lt;"
                    + htmlKit.escape(expectedHeaderValue) + "&gt;.");
          }
        }
        break;
      case DoesNotContain:
        checkHeaderDoesNotContain(assertion, headerName, response, expectedHeaderValue, headerValue);
        break;
      case LengthLessThanOrEqual:
        // The three length cases count header values rather than characters, using the expected
        // value as an int and the lambda as the comparison.
        checkHeaderLength(assertion, response, headerName, expectedHeaderValue, ERROR_MESSAGE_LENGTH_LESS_OR_EQUAL,
            new BiFunction<Integer, Integer, Boolean>() {
              @Override
              public Boolean apply(final Integer actual, final Integer expected) {
                return actual <= expected;
              }
            });
        break;
      case LengthEqual:
        checkHeaderLength(assertion, response, headerName, expectedHeaderValue, ERROR_MESSAGE_LENGTH,
            new BiFunction<Integer, Integer, Boolean>() {
              @Override
              public Boolean apply(final Integer actual, final Integer expected) {
                // Objects.equals compares the boxed Integers by value, avoiding reference
                // comparison.
                return Objects.equals(actual, expected);
              }
            });
        break;
      case LengthGreaterThanOrEqual:
        checkHeaderLength(assertion, response, headerName, expectedHeaderValue, ERROR_MESSAGE_LENGTH_GREATER_OR_EQUAL,
            new BiFunction<Integer, Integer, Boolean>() {
              @Override
              public Boolean apply(final Integer actual, final Integer expected) {
                return actual >= expected;
              }
            });
        break;
    }
    return Promises.of();
  }

  private void checkHeaderDoesNotContain(final AssertionResultTo assertion, final String headerName, final HttpResponseTo response,
      final String expectedHeaderValue, final String headerValue) {
    // A missing joined value is a Failure. Otherwise absence of the expected text, as judged by
    // HeaderUtils.contains, passes, and its presence fails only when the expected value is
    // non-blank.
    if (headerValue == null) {
      assertion.setAssertionState(AssertionState.Failure);
      assertion.addFailureMessage("Response header "
          + htmlKit.escape(headerName) + " does not exist.");
    } else if (!HeaderUtils.contains(response.getHeaders(), headerName, expectedHeaderValue)) {
      assertion.setAssertionState(AssertionState.Ok);
    } else {
      if (!StringUtils.isBlank(expectedHeaderValue)) {
        assertion.setAssertionState(AssertionState.Failure);
        assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " value: "
            + htmlKit.escape(headerValue) + " contains: "
            + htmlKit.escape(expectedHeaderValue) + ".");
      }
    }
  }

  private void checkHeaderContains(
      final AssertionResultTo assertion,
      final String headerName,
      final HttpResponseTo response,
      final String expectedHeaderValue,
      final String actualValueAsString) {
    // Existence is checked with hasHeader on the raw header list rather than through the joined
    // value.
    if (!HeaderUtils.hasHeader(response.getHeaders(), headerName)) {
      assertion.setAssertionState(AssertionState.Failure);
      assertion.addFailureMessage("Response header "
          + htmlKit.escape(headerName) + " does not exist.");
    } else if (HeaderUtils.contains(response.getHeaders(), headerName, expectedHeaderValue)) {
      assertion.setAssertionState(AssertionState.Ok);
    } else {
      // When HeaderUtils.contains finds no match and the expected value is blank, no state is set.
      if (!StringUtils.isBlank(expectedHeaderValue)) {
        assertion.setAssertionState(AssertionState.Failure);
        assertion.addFailureMessage("Response header "
            + htmlKit.escape(headerName) + " value: "
            + htmlKit.escape(actualValueAsString) + " does not contain: "
            + htmlKit.escape(expectedHeaderValue) + ".");
      }
    }
  }

  private void checkHeaderLength(AssertionResultTo assertion, HttpResponseTo response, String headerName,
      String expectedHeaderValue, String errorMessage, BiFunction<Integer, Integer, Boolean> test) {
    // The expected length is parsed without trimming, so " 2" or a null expected value both throw
    // NumberFormatException and end in Error with a warning message, not an error message.
    int expectedLength;
    try {
      expectedLength = Integer.parseInt(expectedHeaderValue);
      // The actual length is the number of values HeaderUtils reports for the name.
      int actualLength = HeaderUtils.getHeaderValueCount(response.getHeaders(), headerName);
      if (test.apply(actualLength, expectedLength)) {
        assertion.setAssertionState(AssertionState.Ok);
      } else {
        assertion.setAssertionState(AssertionState.Failure);
        // The message is formatted with expected then actual; for example, expected 1 and two
        // values give "Length should be equal to 1 but was 2."
        assertion.addFailureMessage(StringUtils.format(errorMessage, expectedLength, actualLength));
      }
    } catch (NumberFormatException nfe) {
      assertion.setAssertionState(AssertionState.Error);
      assertion.addWarningMessage(WARNING_MESSAGE_LENGTH_EXPECTED_INTEGER);
    }
  }

  /**
   * Orders two strings in steps: blanks first, then as longs, then as doubles, then as HTTP dates,
   * and last as case-insensitive text. For example, "9" against "10" gives a negative result as
   * longs, though text order would put "9" after "10".
   */
  private int compare(String v1, String v2) {
    // Both blank gives 0; only v1 non-blank gives 1; only v2 non-blank gives -1, so a blank value
    // sorts before any non-blank one.
    if (StringUtils.isBlank(v1) || StringUtils.isBlank(v2)) {
      return (StringUtils.isBlank(v1) && StringUtils.isBlank(v2)) ?
        0 : !StringUtils.isBlank(v1) ? 1 : -1;
    }
    // If either Long.valueOf throws, the result is empty and the next step is tried; "1.5" against
    // "1.25" fails as longs and compares as doubles, giving a positive result.
    Maybe<Integer> result = Maybe.ofThrowable(new BiFunction<String, String, Integer>() {
      @Override
      public Integer apply(final String firstParam, final String secondParam) {
        final Long l1 = Long.valueOf(firstParam);
        final Long l2 = Long.valueOf(secondParam);
        return l1.compareTo(l2);
      }
    }, v1, v2);
    if (result.isPresent()) {
      return result.get();
    }
    result = Maybe.ofThrowable(new BiFunction<String, String, Integer>() {
      @Override
      public Integer apply(final String firstParam, final String secondParam) {
        final Double d1 = Double.valueOf(firstParam);
        final Double d2 = Double.valueOf(secondParam);
        return d1.compareTo(d2);
      }
    }, v1, v2);
    if (result.isPresent()) {
      return result.get();
    }
    // Both strings must parse as HTTP dates; if either gives null, the comparison falls back to
    // text.
    final Date d1 = httpDate.valueOf(v1);
    final Date d2 = httpDate.valueOf(v2);
    if (d1 != null && d2 != null) {
      return d1.compareTo(d2);
    }
    return v1.compareToIgnoreCase(v2);
  }

  /**
   * Used when the response has no body or no blob: it reports size 0 and empty, with null type and
   * name. It holds no state, so one shared static instance serves every call.
   */
  private final static Blob emptyBlob = new Blob() {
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

    @Override
    public boolean isEmpty() {
      return true;
    }
  };
}
