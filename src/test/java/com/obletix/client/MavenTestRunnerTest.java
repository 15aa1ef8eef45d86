/*
 * Runs small exports through RunFixture against a local TestHttpServer and checks how
 * MavenTestRunner turns responses into request, scenario and assertion states. The server's
 * handler chooses the answer by path: XML documents for /xml and /note, 404 for /missing, 500 for
 * the first /flaky call only, and a JSON pet for everything else. Every answer carries an X-Count
 * header of 3. Request entities come from the request helper, which points them at the server.
 * assertStates checks tables of assertions by comparing the states of the last try, in order.
 */
package com.obletix.client;

import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.TestResult.State;
import com.obletix.client.tests.asserts.AssertionResultTo.AssertionState;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.obletix.client.RunFixture.assertion;
import static com.obletix.client.RunFixture.request;
import static com.obletix.client.tests.asserts.AssertionResultTo.AssertionState.Error;
import static com.obletix.client.tests.asserts.AssertionResultTo.AssertionState.Failure;
import static com.obletix.client.tests.asserts.AssertionResultTo.AssertionState.Ok;
import static org.junit.Assert.assertEquals;

public class MavenTestRunnerTest {

    /**
     * Project with id p, which every test entity names as its parent.
     */
    private static final String PROJECT = "{\"id\": \"p\", \"type\": \"Project\", \"name\": \"Pets\"}";

    /**
     * Counts /flaky calls across the retries of one test; a new test instance starts it at zero.
     */
    private final AtomicInteger flakyCalls = new AtomicInteger();
    private TestHttpServer server;

    @Before
    public void startServer() throws Throwable {
        server = new TestHttpServer((exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("X-Count", "3");
            if (path.equals("/xml")) {
                TestHttpServer.respond(exchange, 200, "application/xml", "<pet><name>Rex</name><age>3</age></pet>");
            } else if (path.equals("/note")) {
                TestHttpServer.respond(exchange, 200, "application/xml", "<note><to>Tom </to><tag>b</tag><tag>a</tag></note>");
            } else if (path.equals("/missing") || (path.equals("/flaky") && flakyCalls.incrementAndGet() == 1)) {
                TestHttpServer.respond(exchange, path.equals("/missing") ? 404 : 500, "text/plain", "no");
            } else {
                TestHttpServer.respond(exchange, 200, "application/json", "{\"name\": \"Rex\", \"tags\": [\"a\", \"b\"]}");
            }
        });
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Joins the assertion objects into the JSON array the export expects; with no assertions the
     * array is empty.
     */
    private String request(String id, String name, String parentId, String path, String... assertions) {
        return RunFixture.request(id, name, parentId, server.hostAndPort(), path, "[" + String.join(",", assertions) + "]");
    }

    @Test
    public void theStateOfARequestComesFromItsEnabledAssertionsElseFromItsStatus() throws Throwable {
        // This assertion would fail against a 200 answer if it counted, so r4 being Ok shows that
        // disabled assertions are ignored and the status decides.
        String disabled = "{\"enabled\": false, \"subject\": \"ResponseStatus\", \"path\": \"code\", \"comparison\": \"Equals\", \"value\": \"500\"}";
        RunFixture run = new RunFixture().run(PROJECT,
                request("r1", "passes", "p", "/ok", assertion("ResponseStatus", "code", "Equals", "200")),
                request("r2", "fails", "p", "/ok", assertion("ResponseStatus", "code", "Equals", "200"),
                        assertion("ResponseStatus", "code", "Equals", "201")),
                request("r3", "errs", "p", "/ok", assertion("ResponseStatus", "code", "Equals", "two hundred")),
                request("r4", "disabled", "p", "/ok", disabled),
                request("r5", "not found", "p", "/missing"));

        assertEquals(State.Ok, run.requests.get("passes").getState());
        assertEquals(State.Failure, run.requests.get("fails").getState());
        // r2 has one passing and one failing assertion; the request fails and takes the message of
        // the failing one.
        assertEquals("Expected response status code: 201 but was: 200.", run.requests.get("fails").getMessage());
        // "two hundred" cannot be compared as a number, which makes the assertion, and so the
        // request, an Error rather than a Failure.
        assertEquals(State.Error, run.requests.get("errs").getState());
        assertEquals(State.Ok, run.requests.get("disabled").getState());
        // r5 has no assertions, so its 404 status alone makes it fail, with the message below.
        assertEquals(State.Failure, run.requests.get("not found").getState());
        assertEquals("Response status code is 404", run.requests.get("not found").getMessage());
    }

    @Test
    public void aRetriedRequestPassesOnALaterTry() throws Throwable {
        String flaky = request("r1", "flaky", "p", "/flaky", assertion("ResponseStatus", "code", "Equals", "200"));
        // Splices a retry configuration into the generated JSON just before the assertions key:
        // two retries, one second apart.
        flaky = flaky.replace("\"assertions\"", "\"retryConfiguration\": {\"enabled\": true, \"retryCount\": 2, \"intervalInSeconds\": 1}, \"assertions\"");
        long start = System.currentTimeMillis();

        SingleRequestTestResult result = new RunFixture().run(PROJECT, flaky).requests.get("flaky");

        assertEquals(State.Ok, result.getState());
        assertEquals(null, result.getMessage());
        // Three tries exist, the first plus two retries. The 500 fails, the first retry passes,
        // and the remaining retry is skipped instead of sent.
        assertEquals(Arrays.asList(State.Failure, State.Ok, State.Skipped), Arrays.asList(
                result.getTriesResults().get(0).getState(), result.getTriesResults().get(1).getState(),
                result.getTriesResults().get(2).getState()));
        // Only two calls reached the server, which confirms the skipped try made no request.
        assertEquals(2, flakyCalls.get());
        // At least one one-second interval separated the failed try from the passing one.
        assertEquals(true, System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void aScenarioStopsAtItsFirstFailureAndSkipsTheRest() throws Throwable {
        // The requests are listed out of order; the scenario's requestOrder, given by name,
        // decides the order they run in.
        RunFixture run = new RunFixture().run(PROJECT,
                "{\"id\": \"s\", \"type\": \"Scenario\", \"name\": \"flow\", \"parentId\": \"p\", \"requestOrder\": [\"first\", \"second\", \"third\"]}",
                request("r3", "third", "s", "/ok"),
                request("r1", "first", "s", "/ok"),
                request("r2", "second", "s", "/missing"));

        assertEquals(State.Ok, run.requests.get("first").getState());
        assertEquals(State.Failure, run.requests.get("second").getState());
        assertEquals(State.Skipped, run.requests.get("third").getState());
        assertEquals(State.Failure, run.scenarios.get("flow").getState());
        // Only first and second were sent, in that order; third was skipped after second's 404.
        assertEquals(Arrays.asList("/ok", "/missing"), Arrays.asList(server.received.get(0).uri, server.received.get(1).uri));
        assertEquals(2, server.received.size());
    }

    private void assertStates(String path, String[][] assertions, AssertionState... expected) throws Throwable {
        String[] json = new String[assertions.length];
        for (int i = 0; i < assertions.length; i++) {
            json[i] = assertion(assertions[i][0], assertions[i][1], assertions[i][2], assertions[i][3]);
        }
        // A single request named checked carries all the assertions, so every state comes from one
        // run and keeps the order of the rows.
        assertEquals(Arrays.asList(expected), new RunFixture().run(PROJECT, request("r", "checked", "p", path, json)).assertionStates("checked"));
    }

    @Test
    public void statusAndLatencyAssertions() throws Throwable {
        // Greater is strict, so 200 Greater 200 fails. The regex is escaped twice, once for Java
        // and once for the JSON string, and reaches the runner as /^2\d\d$/.
        assertStates("/ok", new String[][]{
                {"ResponseStatus", "code", "Equals", "200"}, {"ResponseStatus", "code", "Less", "300"},
                {"ResponseStatus", "code", "Greater", "200"}, {"ResponseStatus", "code", "Matches", "/^2\\\\d\\\\d$/"},
                {"ResponseStatus", "message", "Equals", "ok"}, {"Response", "latency", "Less", "60000"},
                {"Response", "latency", "Greater", "60000"}},
                Ok, Ok, Failure, Ok, Ok, Ok, Failure);
    }

    @Test
    public void headerAssertions() throws Throwable {
        // x-count finds X-Count regardless of case and fails only because 3 is not greater than 5.
        // An empty header name is an Error, not a Failure.
        assertStates("/ok", new String[][]{
                {"ResponseHeader", "X-Count", "Equals", "3"}, {"ResponseHeader", "x-count", "Greater", "5"},
                {"ResponseHeader", "Content-Type", "Contains", "json"}, {"ResponseHeader", "X-None", "Exists", ""},
                {"ResponseHeader", "X-None", "DoesNotExist", ""}, {"ResponseHeader", "", "Equals", "3"}},
                Ok, Failure, Ok, Failure, Ok, Error);
    }

    @Test
    public void bodyAssertions() throws Throwable {
        // Equals compares the whole body, so "Rex" fails where Contains passes. The body is longer
        // than 10 characters, and "ten" is not a number, which gives Error.
        assertStates("/ok", new String[][]{
                {"ResponseBody", "content", "Contains", "Rex"}, {"ResponseBody", "content", "Equals", "Rex"},
                {"ResponseBody", "length", "Greater", "10"}, {"ResponseBody", "length", "Less", "ten"}},
                Ok, Failure, Ok, Error);
    }

    @Test
    public void jsonBodyAssertions() throws Throwable {
        // "rex" equals the body's "Rex", so Equals ignores case here. tags has two elements, so
        // LengthEqual 3 fails. A path without the leading $ is an Error.
        assertStates("/ok", new String[][]{
                {"ResponseJsonBody", "$.name", "Equals", "rex"}, {"ResponseJsonBody", "$.tags", "Contains", "a"},
                {"ResponseJsonBody", "$.tags", "LengthEqual", "3"}, {"ResponseJsonBody", "$.age", "Exists", ""},
                {"ResponseJsonBody", "name", "Equals", "Rex"}, {"ResponseJsonBody", "$.name", "Matches", "/^R/"}},
                Ok, Ok, Failure, Failure, Error, Ok);
    }

    @Test
    public void xmlBodyAssertions() throws Throwable {
        assertStates("/xml", new String[][]{
                {"ResponseXmlBody", "/pet/name/text()", "Equals", "Rex"}, {"ResponseXmlBody", "count(/pet/*)", "Equals", "2"},
                {"ResponseXmlBody", "/pet/age/text()", "Greater", "5"}, {"ResponseXmlBody", "/pet/owner", "Exists", ""},
                {"ResponseXmlBody", "/pet[", "Equals", "Rex"}},
                Ok, Ok, Failure, Failure, Error);
    }

    @Test
    public void xmlNodesAreComparedWithoutSpacesAndAsSetsAndTheXPathIsEscapedInTheMessage() throws Throwable {
        // The server sends "Tom " with a trailing space and the tags in the order b, a, yet both
        // Equals pass. So spaces around text are dropped, and a list of nodes compares as a set;
        // an empty node set equals "[]".
        RunFixture run = new RunFixture().run(PROJECT, request("r", "checked", "p", "/note",
                assertion("ResponseXmlBody", "/note/to", "Equals", "<to>Tom</to>"),
                assertion("ResponseXmlBody", "/note/tag/text()", "Equals", "[a, b]"),
                assertion("ResponseXmlBody", "/note/x/text()", "Equals", "[]"),
                assertion("ResponseXmlBody", "/note[<b>", "Exists", "")));

        assertEquals(Arrays.asList(Ok, Ok, Ok, Error), run.assertionStates("checked"));
        // The request's message is the Error assertion's, with the < and > of the XPath turned
        // into &lt; and &gt;.
        assertEquals(true, run.requests.get("checked").getMessage().startsWith("'/note[&lt;b&gt;' is not valid"));
    }
}
