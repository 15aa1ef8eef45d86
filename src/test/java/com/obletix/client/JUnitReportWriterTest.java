/*
 * Runs one three-request scenario once against a local HTTP server. It then checks the JUnit XML
 * file the writer produces from that result and the console lines it logs. The run and the server
 * are static and shared by all tests, while each test instance gets its own capturing log. Writers
 * are built per call on that log, so every printed line lands in log.lines in order.
 */
package com.obletix.client;

import com.obletix.client.junit.JUnitReportWriter;
import com.obletix.client.junit.PrintOption;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.TestResult;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.obletix.client.RunFixture.assertion;
import static com.obletix.client.RunFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JUnitReportWriterTest {

    private static TestHttpServer server;
    private static RunFixture run;

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list of lines.
     */
    private final CapturingLog log = new CapturingLog();

    /**
     * A scenario of a passing (with a disabled assertion too), a failing and so a skipped request.
     */
    @BeforeClass
    public static void runAScenario() throws Throwable {
        server = new TestHttpServer();
        String status200 = "[" + assertion("ResponseStatus", "code", "Equals", "200") + "]";
        String status201 = "[" + assertion("ResponseStatus", "code", "Equals", "201") + "]";
        // The requests run in the order passes, fails, skipped. The server answers 200, so the
        // disabled assertion expecting 999 would fail if it were evaluated, and the 201 check of
        // the second request fails. The comment above has the third request skipped as a result.
        run = new RunFixture().run("{\"id\": \"p\", \"type\": \"Project\", \"name\": \"Pets\"}",
                "{\"id\": \"s\", \"type\": \"Scenario\", \"name\": \"flow\", \"parentId\": \"p\", \"requestOrder\": [\"passes\", \"fails\", \"skipped\"]}",
                request("r1", "passes", "s", server.hostAndPort(), "/a", "[" + assertion("ResponseStatus", "code", "Equals", "200")
                        + ", {\"enabled\": false, \"subject\": \"ResponseStatus\", \"path\": \"code\", \"comparison\": \"Equals\", \"value\": \"999\"}]"),
                request("r2", "fails", "s", server.hostAndPort(), "/b", status201),
                request("r3", "skipped", "s", server.hostAndPort(), "/c", status200));
    }

    @AfterClass
    public static void stopServer() {
        // Runs after every test, so the server stays up while the reports are written.
        server.close();
    }

    private JUnitReportWriter writer(PrintOption printOption) {
        return JUnitReportWriter.newUnixJUnitReportWriter(new MavenLogService(JUnitReportWriterTest.class, log), printOption);
    }

    @Test
    public void aScenarioReportHoldsACaseForEachRequest() throws Exception {
        ContainerTestResult scenario = run.scenarios.get("flow");
        assertEquals(TestResult.State.Failure, scenario.getState());

        // The file is named TEST-, then the project and scenario names joined by a dot, then .xml.
        writer(PrintOption.NORMAL).writeScenarioOutputToFiles(scenario, temporaryFolder.getRoot());

        Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(temporaryFolder.getRoot(), "TEST-Pets.flow.xml"));
        Element suite = report.getDocumentElement();
        // The order is name, tests, failures, errors, skipped: three cases, with one failing and
        // one skipped.
        assertEquals(Arrays.asList("Pets.flow", "3", "1", "0", "1"), Arrays.asList(suite.getAttribute("name"),
                suite.getAttribute("tests"), suite.getAttribute("failures"), suite.getAttribute("errors"), suite.getAttribute("skipped")));
        Element passes = (Element) suite.getElementsByTagName("testcase").item(0);
        assertEquals("passes", passes.getAttribute("name"));
        // A passing case has no child element at all, so the disabled assertion leaves no trace in
        // the report.
        assertEquals(0, passes.getElementsByTagName("*").getLength());
        Element failure = (Element) suite.getElementsByTagName("failure").item(0);
        assertEquals("fails", ((Element) failure.getParentNode()).getAttribute("name"));
        assertEquals("Expected response status code: 201 but was: 200.", failure.getAttribute("message"));
        assertEquals("skipped", ((Element) suite.getElementsByTagName("skipped").item(0).getParentNode()).getAttribute("name"));
    }

    @Test
    public void theConsoleShowsALineForEachRequestAndTheAssertionsWhenVerbose() {
        String url = "http://" + server.hostAndPort();
        writer(PrintOption.NORMAL).printSingleRequest(run.requests.get("fails"));
        writer(PrintOption.NORMAL).printScenarioSummary(run.scenarios.get("flow"));
        // A failed request is shown with a cross, then its method, URL, status and the first
        // failure message.
        assertEquals("[INFO] \u2718 fails - GET " + url + "/b - 200 - Expected response status code: 201 but was: 200.",
                log.lines.get(0));
        // Only the prefix is compared, because the elapsed time changes between runs.
        assertTrue(log.lines.get(1).startsWith("[INFO] \u2718 Pets.flow - Tests: 3, Failures: 1, Errors: 0, Skipped: 1, Time: "));

        // Clearing the list lets the verbose output be compared alone.
        log.lines.clear();
        writer(PrintOption.VERBOSE).printSingleRequest(run.requests.get("passes"));
        // Verbose output adds one indented line per enabled assertion, so the disabled one does
        // not show.
        assertEquals(Arrays.asList("[INFO] \u2714 passes - GET " + url + "/a - 200",
                "[INFO]     Ok ResponseStatus code Equals 200"), log.lines);
    }
}
