/*
 * Turns test results into console lines and JUnit XML. Per-request lines and scenario summaries go
 * out through the LogService, while write builds one DOM testsuite per call and saves it under the
 * output directory. Only the direct SingleRequestTestResult children of a container are
 * considered. For each request, only its last non-skipped try supplies the status code, the timing
 * and the assertion results. Counts is the single tally behind both the console summary and the
 * testsuite attributes, so the two agree on what counts as a failure, an error or a skip.
 */
package com.obletix.client.junit;

import com.obletix.client.TestRunnerMojo;
import com.obletix.client.log.LogService;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.SingleRequestTryTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Prints the results of a run on the console and writes them as JUnit XML reports, one file per
 * scenario and per request that stands outside a scenario.
 */
public class JUnitReportWriter {

    /**
     * mark() indexes this array by position, so it and ASCII_MARKS must stay the same length and
     * aligned entry by entry.
     */
    private static final String[] UNIX_MARKS = {"\u2714", "\u2718", "\u203c", "-"};
    private static final String[] ASCII_MARKS = {"[PASS]", "[FAIL]", "[ERROR]", "[SKIP]"};

    private final LogService logService;
    private final PrintOption printOption;
    /**
     * The marks of a passed, failed, errored and skipped test, in that order.
     */
    private final String[] marks;

    private JUnitReportWriter(LogService logService, PrintOption printOption, String[] marks) {
        this.logService = logService;
        this.printOption = printOption;
        this.marks = marks;
    }

    /**
     * A Windows console gets plain ASCII marks, any other one the Unix marks.
     */
    public static JUnitReportWriter newJUnitReportWriter(LogService logService, PrintOption printOption) {
        // The empty default keeps a missing os.name from failing, and lowercasing lets names such
        // as "Windows 10" match the prefix.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        return new JUnitReportWriter(logService, printOption, isWindows ? ASCII_MARKS : UNIX_MARKS);
    }

    /**
     * Unlike newJUnitReportWriter, this ignores the operating system and always uses the Unix
     * marks.
     */
    public static JUnitReportWriter newUnixJUnitReportWriter(LogService logService, PrintOption printOption) {
        return new JUnitReportWriter(logService, printOption, UNIX_MARKS);
    }

    public void printScenarioHeader(ContainerTestResult scenarioResult) {
        logService.info(TestRunnerMojo.MESSAGE_SEPARATOR);
        logService.info("Scenario " + scenarioResult.getFullName());
        logService.info(TestRunnerMojo.MESSAGE_SEPARATOR);
    }

    /**
     * One line: the mark, the name, the method, the URI and the status, then the failure's message.
     */
    public void printSingleRequest(SingleRequestTestResult requestResult) {
        // Prefers the request held by the effective request and falls back to the stored entity
        // when the result has none; either way the chosen request must be non-null.
        HttpRequestTo request = requestResult.getEffectiveRequest() != null
                ? requestResult.getEffectiveRequest().getHttpRequestTo() : requestResult.getEntity();
        StringBuilder line = new StringBuilder(mark(requestResult.getState())).append(' ').append(requestResult.getName());
        // A request without a method prints an empty method name, which leaves two spaces before
        // the URI.
        line.append(" - ").append(request.getMethod() != null ? request.getMethod().getName() : "")
                .append(' ').append(UriUtils.printUri(request.getUri(), UriUtils.SchemePrintOption.PRINT_SCHEME_DEFAULT));
        HttpClientResultTo httpResult = lastHttpResult(requestResult);
        // The status code is added only when the last non-skipped try produced a response with a
        // status; a request that was never sent prints no code.
        if (httpResult != null && httpResult.getResponse() != null && httpResult.getResponse().getStatus() != null) {
            line.append(" - ").append(httpResult.getResponse().getStatus().getCode());
        }
        // Only failures and errors carry their message to the console; the message of a passed or
        // skipped request is left out.
        if (isProblem(requestResult.getState()) && !StringUtils.isBlank(requestResult.getMessage())) {
            line.append(" - ").append(requestResult.getMessage());
        }
        logService.info(line.toString());
        if (printOption == PrintOption.VERBOSE) {
            for (AssertionResultTo assertion : lastAssertionResults(requestResult)) {
                // Disabled assertions are left out of the verbose listing, yet details() later
                // reads messages from every assertion of the try.
                if (!EntityUtils.isEnabled(assertion)) {
                    continue;
                }
                // A blank path or value is dropped, so an assertion with no path prints its state,
                // subject, comparison and value separated by single spaces.
                logService.info("    " + assertion.getAssertionState() + " " + assertion.getSubject() + " "
                        + (StringUtils.isBlank(assertion.getPath()) ? "" : assertion.getPath() + " ")
                        + assertion.getComparison() + " " + (StringUtils.isBlank(assertion.getValue()) ? "" : assertion.getValue()));
                for (AssertionResultTo.AssertionResultMessage message : assertion.getMessages()) {
                    logService.info("        " + message.assertionState + ": " + message.message);
                }
            }
        }
    }

    public void printScenarioSummary(ContainerTestResult scenarioResult) {
        // Nested containers inside the scenario are not descended into, so their requests do not
        // reach these counts.
        Counts counts = new Counts(requests(scenarioResult));
        // Time is the sum of the requests' response times, not the scenario's elapsed time; e.g.
        // requests of 250 ms and 1250 ms give Time: 1.5s.
        logService.info(mark(scenarioResult.getState()) + " " + scenarioResult.getFullName() + " - Tests: " + counts.tests
                + ", Failures: " + counts.failures + ", Errors: " + counts.errors + ", Skipped: " + counts.skipped
                + ", Time: " + seconds(counts.timeInMs) + "s");
    }

    public void writeScenarioOutputToFiles(ContainerTestResult scenarioResult, File outputDirectory) {
        write(scenarioResult.getFullName(), requests(scenarioResult), outputDirectory);
    }

    public void writeSingleRequestOutputToFiles(SingleRequestTestResult requestResult, File outputDirectory) {
        // A request outside a scenario becomes a suite of its own, named after the request's full
        // name, with a single testcase.
        List<SingleRequestTestResult> requests = new ArrayList<>();
        requests.add(requestResult);
        write(requestResult.getFullName(), requests, outputDirectory);
    }

    /**
     * Writes TEST-&lt;suite name&gt;.xml, a testsuite with one testcase per request.
     */
    private void write(String suiteName, List<SingleRequestTestResult> requests, File outputDirectory) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Counts counts = new Counts(requests);
            Element suite = document.createElement("testsuite");
            suite.setAttribute("name", suiteName);
            suite.setAttribute("tests", String.valueOf(counts.tests));
            suite.setAttribute("failures", String.valueOf(counts.failures));
            suite.setAttribute("errors", String.valueOf(counts.errors));
            suite.setAttribute("skipped", String.valueOf(counts.skipped));
            // This is the same summed request time as in the console summary, given in seconds.
            suite.setAttribute("time", seconds(counts.timeInMs));
            document.appendChild(suite);
            for (SingleRequestTestResult request : requests) {
                Element testCase = document.createElement("testcase");
                testCase.setAttribute("name", request.getName());
                // Every testcase takes the suite name as its classname.
                testCase.setAttribute("classname", suiteName);
                testCase.setAttribute("time", seconds(timeInMs(request)));
                // Ok adds no child element, Failure and Error add failure and error, and any other
                // state falls through to skipped.
                String outcome = request.getState() == TestResult.State.Ok ? null
                        : request.getState() == TestResult.State.Failure ? "failure"
                        : request.getState() == TestResult.State.Error ? "error" : "skipped";
                if (outcome != null) {
                    Element element = document.createElement(outcome);
                    // A skipped element stays empty; only failure and error carry a message, a
                    // type and the details text.
                    if (isProblem(request.getState())) {
                        element.setAttribute("message", StringUtils.isBlank(request.getMessage()) ? "" : request.getMessage());
                        // The type is the name of the state's enum constant, e.g. Failure or
                        // Error.
                        element.setAttribute("type", request.getState().name());
                        element.setTextContent(details(request));
                    }
                    testCase.appendChild(element);
                }
                suite.appendChild(testCase);
            }
            // Creates any missing parent directories and leaves an existing directory as it is.
            outputDirectory.mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Each character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, e.g. "My Project / Login" gives TEST-My_Project___Login.xml. Suites
            // whose names differ only in such characters write the same file, and the later write
            // replaces the earlier one.
            transformer.transform(new DOMSource(document),
                    new StreamResult(new File(outputDirectory, "TEST-" + suiteName.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml")));
        } catch (Exception e) {
            // Any failure while building or saving the document reaches the caller as an unchecked
            // exception that names the suite.
            throw new IllegalStateException("The JUnit report of " + suiteName + " could not be written", e);
        }
    }

    /**
     * The messages of the assertions that did not pass, one a line.
     */
    private static String details(SingleRequestTestResult request) {
        // Only messages in Failure or Error state are kept, each followed by a newline. A request
        // with no try, or with no such message, yields an empty string.
        StringBuilder details = new StringBuilder();
        for (AssertionResultTo assertion : lastAssertionResults(request)) {
            for (AssertionResultTo.AssertionResultMessage message : assertion.getMessages()) {
                if (message.assertionState == AssertionResultTo.AssertionState.Failure
                        || message.assertionState == AssertionResultTo.AssertionState.Error) {
                    details.append(message.message).append('\n');
                }
            }
        }
        return details.toString();
    }

    private String mark(TestResult.State state) {
        switch (state) {
            case Ok:
                return marks[0];
            case Failure:
                return marks[1];
            case Error:
                return marks[2];
            // Any state other than Ok, Failure and Error gets the skip mark.
            default:
                return marks[3];
        }
    }

    /**
     * Both the console line and the XML element use this test, so they decide alike which results
     * carry a message.
     */
    private static boolean isProblem(TestResult.State state) {
        return state == TestResult.State.Failure || state == TestResult.State.Error;
    }

    private static List<SingleRequestTestResult> requests(ContainerTestResult containerResult) {
        List<SingleRequestTestResult> requests = new ArrayList<>();
        for (TestResult result : containerResult.getTestResults()) {
            if (result instanceof SingleRequestTestResult) {
                requests.add((SingleRequestTestResult) result);
            }
        }
        return requests;
    }

    private static SingleRequestTryTestResult lastTry(SingleRequestTestResult request) {
        // Null stands for a request with no non-skipped try; the helpers below turn that into no
        // result, an empty list or a time of zero.
        return request.getLastNonSkippedTry().orElse(null);
    }

    private static HttpClientResultTo lastHttpResult(SingleRequestTestResult request) {
        SingleRequestTryTestResult lastTry = lastTry(request);
        return lastTry != null ? lastTry.getHttpResult() : null;
    }

    private static List<AssertionResultTo> lastAssertionResults(SingleRequestTestResult request) {
        SingleRequestTryTestResult lastTry = lastTry(request);
        // Returning an empty list rather than null lets callers loop without a null check.
        return lastTry != null ? lastTry.getAssertionsResults() : new ArrayList<AssertionResultTo>();
    }

    /**
     * The time between sending the request and receiving its response, 0 when none came.
     */
    private static long timeInMs(SingleRequestTestResult request) {
        HttpClientResultTo httpResult = lastHttpResult(request);
        // The result is the difference of the two timestamps' getTime() values, e.g. sent at 1000
        // and received at 1250 gives 250. A missing try, a missing result or a missing timestamp
        // gives 0.
        return httpResult != null && httpResult.getRequestSent() != null && httpResult.getResponseReceived() != null
                ? httpResult.getResponseReceived().getTime() - httpResult.getRequestSent().getTime() : 0;
    }

    private static String seconds(long timeInMs) {
        // Divides by 1000.0 so that fractions survive: 250 gives "0.25", 1500 gives "1.5" and 0
        // gives "0.0".
        return String.valueOf(timeInMs / 1000.0);
    }

    private static class Counts {
        int tests;
        int failures;
        int errors;
        int skipped;
        long timeInMs;

        Counts(List<SingleRequestTestResult> requests) {
            for (SingleRequestTestResult request : requests) {
                // Every request counts as a test, skipped ones included, and adds its time
                // whatever its state.
                tests++;
                timeInMs += timeInMs(request);
                if (request.getState() == TestResult.State.Failure) {
                    failures++;
                } else if (request.getState() == TestResult.State.Error) {
                    errors++;
                } else if (request.getState() != TestResult.State.Ok) {
                    skipped++;
                }
            }
        }
    }
}
