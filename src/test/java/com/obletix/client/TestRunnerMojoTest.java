/*
 * Drives TestRunnerMojo end to end against a local TestHttpServer and checks what it sends, logs,
 * reports and throws. mojo copies a JSON export from the test resources into a temporary folder,
 * with the server's address in place of @HOST@. It then sets the parameters a Maven build would,
 * with a capturing log. The server's answer depends on the path and on the status field, which
 * tests change to make requests fail. paths, failure and logged read back the requests, the goal's
 * failure message and the log lines.
 */
package com.obletix.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obletix.client.exception.VersionErrorMojoExecutionException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TestRunnerMojoTest {

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Its lines list is shared by every mojo a test builds, so log checks see all runs of the test
     * unless it is cleared.
     */
    private final CapturingLog capturingLog = new CapturingLog();
    private final List<String> log = capturingLog.lines;
    private TestHttpServer server;
    /**
     * volatile because the test thread sets it while the server's thread reads it for each answer.
     */
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        server = new TestHttpServer((exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().set("Location", "/target");
                // Empty text, so respond sends the 302 with no body.
                TestHttpServer.respond(exchange, 302, "text/plain", "");
            } else if (path.equals("/notify")) {
                TestHttpServer.respond(exchange, 204, "text/plain", "");
            } else {
                if (path.equals("/slow")) {
                    try {
                        // Longer than the 300 ms client timeout that the timeout test sets.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                TestHttpServer.respond(exchange, status, "application/json", "{}");
            }
        });
    }

    @After
    public void stopServer() {
        server.close();
    }

    private TestRunnerMojo mojo(String resource) throws Exception {
        // Read relative to the working directory, so the tests expect to run from the module root.
        String content = new String(Files.readAllBytes(Paths.get("src/test/resources", resource)), StandardCharsets.UTF_8);
        File file = new File(temporaryFolder.getRoot(), resource);
        // Written under the resource's own name, which the license test looks for in the "Loading"
        // log line.
        Files.write(file.toPath(), content.replace("@HOST@", server.hostAndPort()).getBytes(StandardCharsets.UTF_8));
        Properties variables = new Properties();
        // host is also given as a Maven variable, for exports that use ${host}.
        variables.setProperty("host", server.hostAndPort());
        // Defaults for every test: keep going after failures, browser headers on, license server
        // PROD, a 60 s timeout, and no redirects followed.
        TestRunnerMojo mojo = new TestRunnerMojo().setFile(file.getPath())
                .setOutputDirectory(new File(temporaryFolder.getRoot(), "reports"))
                .setStopOnFailure(false).setXhrEmulation(true).setLicenseServer("PROD")
                .setHttpClientTimeoutInMs(60000).setFollowRedirects("NONE").setVariables(variables);
        mojo.setLog(capturingLog);
        return mojo;
    }

    /**
     * Sets a parameter that has no setter, as Maven does.
     */
    private static void set(TestRunnerMojo mojo, String parameter, Object value) throws Exception {
        // getDeclaredField finds only fields declared on TestRunnerMojo itself, not inherited
        // ones.
        Field field = TestRunnerMojo.class.getDeclaredField(parameter);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (TestHttpServer.Received received : server.received) {
            // Method and URI with query, in arrival order, for example "GET /pets/Rex".
            paths.add(received.method + " " + received.uri);
        }
        return paths;
    }

    private String failure(TestRunnerMojo mojo) {
        try {
            mojo.execute();
            // fail throws an AssertionError, which the catch below does not take, so a run that
            // succeeds fails the test; the return only satisfies the compiler.
            fail("the goal should fail");
            return null;
        } catch (MojoExecutionException e) {
            return e.getMessage();
        }
    }

    private boolean logged(String line) {
        // Exact match of a whole line, including its level prefix such as "[INFO] ".
        return log.contains(line);
    }

    @Test
    public void runsTheScenariosAndRequestsOfTheFileAndFailsWhenOneFails() throws Exception {
        mojo("mojo-run.json").setSelectedEnvironment("DEV").execute();

        // Compared as a set because the lone request and the scenario may run in either order.
        // Inside the scenario, though, the POST must directly follow the GET.
        assertEquals(new HashSet<>(Arrays.asList("GET /pets/Rex", "POST /pets", "GET /alone")), new HashSet<>(paths()));
        assertEquals(paths().indexOf("GET /pets/Rex") + 1, paths().indexOf("POST /pets"));
        // The POST body is the export's template with ${pet} expanded from DEV.
        assertEquals("{\"name\": \"Rex\"}", server.received.get(paths().indexOf("POST /pets")).body);

        status = 500;
        // A new mojo with status 500 and no selected environment; the scenario and the lone
        // request both fail, counted as 2 tests.
        assertEquals("2 tests did not pass", failure(mojo("mojo-run.json")));
    }

    @Test
    public void theFileMustExistHoldEntitiesAndBeReadable() throws Exception {
        TestRunnerMojo missing = mojo("mojo-run.json").setFile("no/such/file.json");
        // Each of these cases fails before any request is sent, as the last assertion checks.
        assertEquals("File no/such/file.json does not exist", failure(missing));

        File empty = temporaryFolder.newFile("empty.json");
        Files.write(empty.toPath(), "{\"version\": \"1.0\", \"entities\": []}".getBytes(StandardCharsets.UTF_8));
        assertEquals("No scenarios to run", failure(mojo("mojo-run.json").setFile(empty.getPath())));

        File broken = temporaryFolder.newFile("broken.json");
        // A newer version with an unknown entity type is reported as needing an upgrade, through a
        // dedicated exception subtype.
        Files.write(broken.toPath(), "{\"version\": \"9.9\", \"entities\": [{\"type\": \"Unknown\"}]}".getBytes(StandardCharsets.UTF_8));
        try {
            mojo("mojo-run.json").setFile(broken.getPath()).execute();
            fail("a file that cannot be parsed fails the goal");
        } catch (VersionErrorMojoExecutionException e) {
            assertTrue(e.getMessage().contains("upgrade at least to version 9.9"));
        }
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void theSelectedEnvironmentGivesItsVariables() throws Exception {
        TestRunnerMojo mojo = mojo("mojo-run.json").setSelectedEnvironment("QA");
        mojo.execute();
        assertTrue(paths().contains("GET /pets/Tom"));
        assertTrue(logged("[INFO] Selected environment: 'QA'"));

        TestRunnerMojo deprecated = mojo("mojo-run.json");
        set(deprecated, "selectedContext", "DEV");
        deprecated.execute();
        assertTrue(paths().contains("GET /pets/Rex"));
        assertTrue(logged("[WARNING] The parameter \"selectedContext\" is deprecated and its support will be discontinued in a few versions. "
                + "Please use \"selectedEnvironment\" instead."));

        TestRunnerMojo both = mojo("mojo-run.json").setSelectedEnvironment("QA");
        set(both, "selectedContext", "DEV");
        // Giving both parameters fails the goal instead of picking one.
        assertTrue(failure(both).startsWith("Parameters \"selectedContext\" and \"selectedEnvironment\" are mutually exclusive."));

        // Cleared so the checks that follow see only this run.
        log.clear();
        server.received.clear();
        // An environment missing from the file only warns; the lone request still runs, and one
        // test fails.
        assertEquals("1 test did not pass", failure(mojo("mojo-run.json").setSelectedEnvironment("PROD")));
        assertTrue(logged("[WARNING] Selected environment \"PROD\" was not found in the file."));
        assertTrue(paths().contains("GET /alone"));
    }

    @Test
    public void mavenVariablesWinOverTheEnvironment() throws Exception {
        Properties variables = new Properties();
        variables.setProperty("pet", "Max");
        // pet is set both in DEV and as a Maven variable, and the path shows that the Maven value
        // wins.
        mojo("mojo-run.json").setSelectedEnvironment("DEV").setVariables(variables).execute();

        assertTrue(paths().contains("GET /pets/Max"));
    }

    @Test
    public void stopOnFailureStopsAtTheFirstFailedTest() throws Exception {
        status = 500;
        assertEquals("Test(s) did not pass - Execution aborted due to stopOnFailure=true",
                failure(mojo("mojo-run.json").setSelectedEnvironment("DEV").setStopOnFailure(true)));
        // With every answer 500, the goal aborts after the first request.
        assertEquals(1, server.received.size());
    }

    private static Map<String, String> notification(String event, String name, String result) {
        Map<String, String> notification = new HashMap<>();
        notification.put("event", event);
        // Keys are left out when null, matching notifications that carry only an event.
        if (name != null) {
            notification.put("name", name);
        }
        if (result != null) {
            notification.put("result", result);
        }
        return notification;
    }

    @Test
    public void notificationsAreSentAroundTheRunAndEachTest() throws Exception {
        String url = "http://" + server.hostAndPort() + "/notify";
        mojo("mojo-run.json").setSelectedEnvironment("DEV").setBegin(url).setEnd(url).setBeforeTest(url).setAfterTest(url).execute();

        List<Object> notifications = new ArrayList<>();
        for (TestHttpServer.Received received : server.received) {
            if (received.uri.equals("/notify")) {
                // Parsed into maps so key order in the JSON does not matter.
                notifications.add(new ObjectMapper().readValue(received.body, Map.class));
            }
        }
        // Begin and End wrap the run. Each test, named project.scenario or project.request, gets a
        // BeforeTest and an AfterTest carrying its result.
        assertEquals(Arrays.asList(notification("Begin", null, null),
                notification("BeforeTest", "Pets.flow", null), notification("AfterTest", "Pets.flow", "Ok"),
                notification("BeforeTest", "Pets.alone", null), notification("AfterTest", "Pets.alone", "Ok"),
                notification("End", null, null)), notifications);
    }

    @Test
    public void redirectsAreFollowedAsAsked() throws Exception {
        // NONE leaves the 302 as the final answer, which fails the test, and /target is never
        // requested.
        assertEquals("1 test did not pass", failure(mojo("mojo-redirect.json")));
        assertEquals(Arrays.asList("GET /redirect"), paths());

        server.received.clear();
        mojo("mojo-redirect.json").setFollowRedirects("ALL").execute();
        assertEquals(Arrays.asList("GET /redirect", "GET /target"), paths());

        server.received.clear();
        // An unknown value is logged and replaced by all, so the redirect is followed.
        mojo("mojo-redirect.json").setFollowRedirects("SOME").execute();
        assertEquals(Arrays.asList("GET /redirect", "GET /target"), paths());
        assertTrue(logged("[WARNING] Unrecognized parameter: <followRedirects>SOME</followRedirects> using default value <followRedirects>all</followRedirects>"));
    }

    @Test
    public void xhrEmulationAddsBrowserHeaders() throws Exception {
        mojo("mojo-redirect.json").setFollowRedirects("ALL").execute();
        // server.last() is the /target request, so these headers are checked on the followed
        // request too.
        assertEquals("en,en-US;q=0.8", server.last().headers.getFirst("Accept-Language"));
        assertTrue(server.last().headers.getFirst("User-Agent").startsWith("Mozilla/5.0"));

        mojo("mojo-redirect.json").setFollowRedirects("ALL").setXhrEmulation(false).execute();
        assertEquals(null, server.last().headers.getFirst("Accept-Language"));
        assertEquals(null, server.last().headers.getFirst("User-Agent"));
    }

    @Test
    public void theHttpTimeoutEndsASlowAnswerInError() throws Exception {
        TestRunnerMojo slow = mojo("mojo-redirect.json").setHttpClientTimeoutInMs(300);
        // The file is rewritten after mojo created it, and execute reads it at run time, so the
        // request goes to /slow.
        String content = new String(Files.readAllBytes(Paths.get(temporaryFolder.getRoot().getPath(), "mojo-redirect.json")), StandardCharsets.UTF_8);
        Files.write(Paths.get(temporaryFolder.getRoot().getPath(), "mojo-redirect.json"), content.replace("/redirect", "/slow").getBytes(StandardCharsets.UTF_8));
        assertEquals("1 test did not pass", failure(slow));

        // A negative timeout is not an error: it is logged and replaced by 60,000 ms.
        mojo("mojo-run.json").setSelectedEnvironment("DEV").setHttpClientTimeoutInMs(-1).execute();
        assertTrue(logged("[WARNING] Negative value for the HTTP timeout is not allowed. Defaulted to 60,000ms"));
    }

    @Test
    public void theLicenceIsCheckedFirstAndItsRefusalLogged() throws Exception {
        mojo("mojo-run.json").setSelectedEnvironment("DEV").setLicenseKey("ANY-KEY").setLicenseServer("STAGING").execute();

        // The verification line comes first, then the refusal, and both come before the export
        // file is loaded; the run still completes.
        int check = log.indexOf("[INFO] Acme Runner license key verification");
        int refusal = log.indexOf("[ERROR] !!! -> The license key validation has failed <-                     !!!");
        assertTrue(check >= 0 && refusal > check);
        assertTrue(refusal < log.indexOf("[INFO] Loading " + temporaryFolder.getRoot() + File.separator + "mojo-run.json"));
        assertTrue(logged("[ERROR] !!! UNREGISTERED VERSION                                            !!!"));

        try {
            // An unknown license server throws a RuntimeException rather than a
            // MojoExecutionException.
            mojo("mojo-run.json").setLicenseServer("LOCAL").execute();
            fail("an unknown licence server is refused");
        } catch (RuntimeException e) {
            assertEquals("Invalid licenseServer provided LOCAL should be among: [STAGING, PREPROD, PROD]", e.getMessage());
        }
    }

    @Test
    public void theJUnitReportsAreWrittenToTheOutputDirectory() throws Exception {
        mojo("mojo-run.json").setSelectedEnvironment("DEV").execute();

        File reports = new File(temporaryFolder.getRoot(), "reports");
        // One JUnit file per test, named TEST-<project>.<test>.xml; the scenario's suite counts
        // its two requests.
        String scenario = new String(Files.readAllBytes(new File(reports, "TEST-Pets.flow.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(scenario.contains("<testsuite errors=\"0\" failures=\"0\" name=\"Pets.flow\" skipped=\"0\" tests=\"2\""));
        assertTrue(new File(reports, "TEST-Pets.alone.xml").isFile());
    }
}
