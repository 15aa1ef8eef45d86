/*
 * Runs the request tests of an exported collection file as a Maven goal and writes JUnit-style
 * reports. The execute method runs the steps in order: init builds the shared services,
 * checkLicenseKey posts the key to a license server and only logs the outcome, and loadExport
 * reads the file into the in-memory environment and repository stores. The execute method then
 * combines the repository tree with the selected environment and runs the tests through
 * MavenTestRunner, waiting until the run is done. Handlers registered on the ExecutionStateStore
 * print results, write report files, count failures, and post optional JSON notifications to the
 * configured URLs while the tests run.
 */
package com.obletix.client;

import com.jayway.awaitility.Awaitility;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.EnvironmentsDaoMem;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.exception.MavenMojoExitingException;
import com.obletix.client.exception.VersionErrorMojoExecutionException;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.gwt_excluded.PureJavaTimer;
import com.obletix.client.html.HtmlKitImpl;
import com.obletix.client.http.HttpDateImpl;
import com.obletix.client.http.client.ApacheHttpClient;
import com.obletix.client.http.client.ApacheHttpClient.FollowRedirects;
import com.obletix.client.http.client.ProxySettings;
import com.obletix.client.http.client.ProxySettingsIntrospector;
import com.obletix.client.junit.JUnitReportWriter;
import com.obletix.client.junit.PrintOption;
import com.obletix.client.log.LogService;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.model.impl.HttpRequestToImpl;
import com.obletix.client.model.impl.ImportParserImpl;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.impl.HttpMethodDefinitionImpl;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.request.impl.RequestBodyToImpl;
import com.obletix.client.net.request.impl.RequestHeaderToImpl;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.net.uri.impl.UriToImpl;
import com.obletix.client.plaform.Base64Impl;
import com.obletix.client.plaform.CryptoApiImpl;
import com.obletix.client.plaform.RandomValueGeneratorImpl;
import com.obletix.client.plaform.json.JsonEngineImpl;
import com.obletix.client.plaform.xml.XmlEngineImpl;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonObjectImpl;
import com.obletix.client.platform.json.JsonStringImpl;
import com.obletix.client.platform.xml.XmlEngine;
import com.obletix.client.script.ScriptService;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.asserts.impl.AssertionEngineImpl;
import com.obletix.client.tests.impl.ExecutionStateStore;
import com.obletix.client.tests.impl.TestRunner;
import com.obletix.client.util.RhinoRegularExpressionEngine;
import com.obletix.client.util.RhinoUtils;
import com.obletix.client.utils.EntityCloner;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;
import com.obletix.client.utils.Timer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.settings.Settings;

import static com.obletix.client.utils.Objects.firstNonBlank;
import static com.obletix.client.utils.StringUtils.format;
import static com.obletix.client.utils.StringUtils.isBlank;

/**
 * <p>A Goal to run the tests of a collection export file.</p>
 *
 * <p>The required parameters are:</p>
 * <ul>
 *     <li>outputDirectory: the directory where the test reports are written</li>
 *     <li>file: the collection export file</li>
 * </ul>
 */
@Mojo(name = "test", defaultPhase = LifecyclePhase.TEST, threadSafe = true, requiresDependencyResolution = ResolutionScope.TEST)
public class TestRunnerMojo extends AbstractMojo {

    /**
     * Switches that must be set through enable before execute, because init reads them while it
     * builds the report writer.
     */
    public enum Option {
        /**
         * Makes configureExecutionStateStore pick the Unix report writer instead of the default
         * one.
         */
        FORCE_UNIX_CHARACTERS,
    }

    // Mojo Parameters

    /**
     * <p>
     * The directory where the test reports are written. Defaults to ${project.build.directory}.
     * </p>
     */
    @Parameter(defaultValue = "${project.build.directory}", property = "outputDir", required = true)
    private File outputDirectory;

    /**
     * <p>
     * Maven POM parameter. The source export collection file.
     * </p>
     */
    @Parameter(required = true)
    private String file;

    /**
     * <p>
     * Maven POM parameter. Instructs whether or not the goal must stop when a test fails or ends in error. Default is <i>false</i>.
     * </p>
     */
    @Parameter(defaultValue = "false")
    private Boolean stopOnFailure;

    /**
     * <p>
     * Maven POM parameter. Former name of the environment to select.
     * </p>
     *
     * @deprecated use {@link #selectedEnvironment} instead
     */
    @Deprecated
    @Parameter(alias = "context")
    private String selectedContext;

    /**
     * <p>
     * Maven POM parameter. The name of the environment containing the variables to use during the request.
     * <p>Example: selectedEnvironment: [DEV]</p>
     */
    @Parameter(alias = "environment")
    private String selectedEnvironment;

    /**
     * <p>
     * Maven POM parameter. Whether the HTTP client emulates XHR requests.
     * Default is <i>true</i>.
     * </p>
     */
    @Parameter(defaultValue = "true")
    private Boolean xhrEmulation;

    /**
     * Maven POM parameter. How redirect responses are followed, given as a {@link FollowRedirects} name.
     * Unrecognized values fall back to <b>ALL</b>.
     * <p>
     * Default is <b>NONE</b>.
     * </p>
     */
    @Parameter(defaultValue = "NONE")
    private String followRedirects;

    /**
     * Maven POM parameter. Custom variables made available to the scripts during test execution.
     */
    @Parameter
    private Properties variables;

    /**
     * <p>
     * Maven POM parameter. The <code>begin</code> URL to be used during scenario's execution, to be alerted of test starting.
     * <p>Example: begin: <code>http://localhost:8080/notifier</code></p>
     */
    @Parameter
    private String begin;

    /**
     * <p>
     * Maven POM parameter. The <code>end</code> URL to be used during scenario's execution, to be alerted of test finishing.
     * <p>Example: end: <code>http://localhost:8080/notifier</code></p>
     */
    @Parameter
    private String end;

    /**
     * <p>
     * Maven POM parameter. The URL to be used during scenario's execution, to be alerted before test execution.
     * <p>Example: beforeTest: <code>http://localhost:8080/notifier</code></p>
     */
    @Parameter
    private String beforeTest;

    /**
     * <p>
     * Maven POM parameter. The URL to be used during scenario's execution, to be alerted after test execution.
     * <p>Example: afterTest: <code>http://localhost:8080/notifier</code></p>
     */
    @Parameter
    private String afterTest;

    /**
     * <p>
     * Maven POM parameter. The license server to use, one of the {@link LicenseServer} names.
     * <p>Example: licenseServer: <code>PROD</code></p>
     */
    @Parameter(defaultValue = "PROD")
    private String licenseServer;

    /**
     * <p>
     * The license key checked against the license server before the tests are run.
     * </p>
     */
    @Parameter(required = false)
    private String licenseKey = "";

    /**
     * <p>
     * Maven POM parameter. If maven proxy settings should be used during the HTTP execution?
     * </p>
     */
    @Parameter(defaultValue = "false")
    private boolean useMavenProxies;

    /**
     * The Maven settings, used to look up the proxy settings.
     */
    @Parameter(defaultValue = "${settings}", readonly = true)
    private Settings settings;

    /**
     * Maven POM parameter. The timeout for the underlying HTTP client connection in milliseconds.
     * Negative values fall back to the default value.
     */
    @Parameter(defaultValue = "60000")
    private Integer httpClientTimeoutInMs;

    // Plugin internal state variables
    private boolean isForcingUnixCharacters = false;

    // Constants
    public static final String MESSAGE_SEPARATOR =
            "-----------------------------------------------------------------------";
    /**
     * The license banner lines pad their text to a fixed width and then append a closing marker,
     * so the logged block lines up with MESSAGE_SEPARATOR.
     */
    private static final String MESSAGE_LICENSE_KEY_MISSING =
            "!!! -> Missing license key <-                                       " + "!!!";
    /**
     * Logged when the server answers with a status other than 200 or 204 and a non-blank key was
     * sent.
     */
    private static final String MESSAGE_LICENSE_KEY_EXPIRED =
            "!!! -> The license key has expired <-                               " + "!!!";
    /**
     * Logged when the validation request is rejected or throws before it can be sent.
     */
    private static final String MESSAGE_LICENSE_KEY_FAILED =
            "!!! -> The license key validation has failed <-                     " + "!!!";
    /**
     * Added only when the rejection is a SocketTimeoutException or a ConnectException.
     */
    private static final String[] MESSAGE_LICENSE_SERVER_TIMED_OUT = new String[]{
            "!!!                                                                 " + "!!!",
            "!!! The license server could not be reached, please contact your    " + "!!!",
            "!!! network administrator to allow the connection to the license    " + "!!!",
            "!!! server: https://license.acme.example                            " + "!!!"};
    /**
     * Closing block logged after every license message except the valid one; it ends with the
     * separator line.
     */
    private static final String[] MESSAGES_LICENSE_KEY_INVALID = new String[]{
            "!!!                                                                 " + "!!!",
            "!!! UNREGISTERED VERSION                                            " + "!!!",
            "!!!                                                                 " + "!!!",
            "!!! Please visit https://acme.example/pricing/ for more information " + "!!!",
            "!!! or open Acme Runner Account-> Billing to get a license key      " + "!!!",
            MESSAGE_SEPARATOR};

    // States
    private LogService logService;
    /**
     * Shared by the import parser, the script evaluator, the assertion engine and the notification
     * bodies, so it must exist before any of them is built.
     */
    private JsonEngine jsonEngine;
    /**
     * Final and in-memory, unlike the other services: loadExport fills it, execute reads the
     * selected environment from it, and MavenTestRunner receives it too.
     */
    private final EnvironmentsDao environmentsDao = new EnvironmentsDaoMem();
    /**
     * Holds the Request, Project, Scenario and Service entities that loadExport persists, and is
     * read back as a tree in execute.
     */
    private RepositoryDaoMaven repositoryDao;
    /**
     * HTTP client for the tests themselves; the license check builds its own client with fixed
     * settings instead.
     */
    private ApacheHttpClient httpClient;
    private ImportParserImpl importParser;
    private JUnitReportWriter reportWriter;
    private AssertionEngine assertionEngine;
    private ScriptService scriptService;
    /**
     * Event hub between the test runner and this goal; all report and notification handlers are
     * attached to it in configureExecutionStateStore.
     */
    private ExecutionStateStore executionStateStore;

    /**
     * Counts failed scenarios plus failed standalone requests, one per result in ERROR_STATES;
     * runCases fails the build when the count is above zero.
     */
    private int failedTestsNumber = 0;

    /**
     * Computed in init and reused by checkLicenseKey, which is why init must run first.
     */
    private ProxySettings proxySettings;

    /**
     * Builds every service before any test runs, and the order of the steps matters: logService
     * must exist before checkParameters logs, and the execution state store reads
     * isForcingUnixCharacters and logService.
     */
    private void init() {
        Log log = getLog();

        // Set up the logging
        this.logService = new MavenLogService(TestRunnerMojo.class, log);

        // Validate the parameters
        checkParameters();

        // Prepares the Rhino JavaScript runtime before the script and regex services that rely on
        // it are built below.
        RhinoUtils.initializeRhino();

        // Replaces a process-wide cloner: entities are deep-copied by serializing and
        // deserializing them with commons-lang, which only works for Serializable entities.
        EntityCloner.ENTITY_CLONER = new EntityCloner() {
            public <T extends EntityTo> T clone(T entity) {
                return SerializationUtils.clone(entity);
            }
        };

        // Also process-wide: it installs the plain Java timer implementation for code that uses
        // Timer.TIMER.
        Timer.TIMER = PureJavaTimer.getPureJavaTimer();

        // Set up the data access layer (DAO/DTO in DDD jargon)
        repositoryDao = new RepositoryDaoMaven();
        // Built before the import parser because the parser is constructed with it.
        jsonEngine = new JsonEngineImpl();
        importParser = new ImportParserImpl(jsonEngine);

        // set up the execution state store, for the ability to fire events during the execution of tests
        configureExecutionStateStore(log);

        // Set up the service layer
        proxySettings = ProxySettingsIntrospector.findProxySettings(logService, useMavenProxies, this.settings);
        // Parsing ignores case, so "none" maps to NONE; any name that is not a FollowRedirects
        // constant, or a null value, is caught and replaced by ALL with a warning.
        FollowRedirects followRedirectsValue;
        try {
            // Catching Throwable also covers the NullPointerException that toUpperCase throws on a
            // null value.
            followRedirectsValue = FollowRedirects.valueOf(followRedirects.toUpperCase());
        } catch (Throwable e) {
            logService.warning(
                    "Unrecognized parameter: <followRedirects>%s</followRedirects> using default value <followRedirects>all</followRedirects>",
                    followRedirects);
            followRedirectsValue = FollowRedirects.ALL;
        }
        // httpClientTimeoutInMs has already been replaced with 60000 by checkParameters if it was
        // negative.
        httpClient = new ApacheHttpClient(repositoryDao, httpClientTimeoutInMs, xhrEmulation, followRedirectsValue,
                proxySettings);

        // Core services
        BlobReader blobReader = new BlobReaderImpl();
        XmlEngineImpl xmlEngine = new XmlEngineImpl();
        // A null variables parameter is replaced by an empty Properties, so scripts always receive
        // a non-null set of custom variables.
        scriptService = new MavenScriptEvaluator(
                new Base64Impl(),
                new CryptoApiImpl(),
                jsonEngine, new RandomValueGeneratorImpl(),
                blobReader, Objects.firstNonNull(variables, new Properties()),
                repositoryDao,
                logService
        );
        // Shares the same script service and blob reader as the script evaluator, so assertions
        // and scripts work on the same variables and blobs.
        assertionEngine = new AssertionEngineImpl(jsonEngine, xmlEngine, new RhinoRegularExpressionEngine(), new HttpDateImpl(),
                blobReader, new HtmlKitImpl(), scriptService);
    }

    /**
     * Registers every result handler on a new store and builds the report writer they share; the
     * notification handlers are added only when their URL is not blank.
     */
    private void configureExecutionStateStore(Log log) {
        // Maven's debug flag (-X) makes the report writer print in VERBOSE mode.
        PrintOption printOption = log.isDebugEnabled() ? PrintOption.VERBOSE : PrintOption.NORMAL;
        this.reportWriter = isForcingUnixCharacters ?
                JUnitReportWriter.newUnixJUnitReportWriter(logService, printOption) :
                JUnitReportWriter.newJUnitReportWriter(logService, printOption);

        this.executionStateStore = new ExecutionStateStore();
        // Prints a header for each scenario as it starts; other container types, such as services
        // or projects, are skipped.
        this.executionStateStore.addContainerStartedHandler(new BiConsumer<ContainerTestResult, ExecutionStateStore.RunType>() {
            public void consume(ContainerTestResult containerResult, ExecutionStateStore.RunType runType) {
                if (!isScenarioResult(containerResult)) {
                    return; // we do not handle non scenario results here
                }

                reportWriter.printScenarioHeader(containerResult);
            }
        });

        // The before-test URL is posted once per scenario and once per request that is not inside
        // a scenario, so a request within a scenario sends no notification of its own.
        if (!StringUtils.isBlank(this.beforeTest)) {
            this.executionStateStore.addContainerStartedHandler(new BiConsumer<ContainerTestResult, ExecutionStateStore.RunType>() {
                @Override
                public void consume(ContainerTestResult containerResult, ExecutionStateStore.RunType runType) {
                    if (!isScenarioResult(containerResult)) {
                        return; // we do not handle non scenario results here
                    }
                    logService.info("Sending before test '" + containerResult.getName() + "' notification to " + beforeTest);
                    sendNotification(beforeTest, "BeforeTest", containerResult.getFullName());
                }
            });
            // Skips requests whose direct parent is a scenario; a request with no parent, or whose
            // parent is another container, is treated as standalone.
            this.executionStateStore.addRequestStartedHandler(new BiConsumer<SingleRequestTestResult, ExecutionStateStore.RunType>() {
                @Override
                public void consume(SingleRequestTestResult singleRequestResult, ExecutionStateStore.RunType runType) {
                    if (isRequestInAScenario(singleRequestResult)) {
                        return; // we do not handle a request in a scenario here
                    }
                    logService.info("Sending before test '" + singleRequestResult.getName() + "' notification to " + beforeTest);
                    sendNotification(beforeTest, "BeforeTest", singleRequestResult.getFullName());
                }
            });
        }

        // Handles the end of a scenario: it prints the summary, writes the report files to
        // outputDirectory, and counts the scenario as failed when its state is Failure or Error.
        this.executionStateStore.addContainerEndedHandler(new BiConsumer<ContainerTestResult, ExecutionStateStore.RunType>() {
            public void consume(ContainerTestResult containerResult, ExecutionStateStore.RunType runType) {
                if (!isScenarioResult(containerResult)) {
                    return; // we do not handle non scenario results
                }

                reportWriter.printScenarioSummary(containerResult);
                reportWriter.writeScenarioOutputToFiles(containerResult, outputDirectory);
                // The failure is counted before the stopOnFailure check, so the final count
                // includes the scenario that aborted the run.
                failedTestsNumber += ERROR_STATES.contains(containerResult.getState()) ? 1 : 0;
                if (stopOnFailure && ERROR_STATES.contains(containerResult.getState())) {
                    // Throws from inside the handler to stop the run; unwrapExceptionIfRequired
                    // can later return the MojoExecutionException passed here if it is the direct
                    // cause.
                    throw new MavenMojoExitingException(new MojoExecutionException(
                            "Test(s) did not pass - Execution aborted due to stopOnFailure=true")); //NOSONAR
                }
            }
        });

        // The same reporting, counting and stopOnFailure rule as for scenarios, applied to
        // standalone requests only; requests inside a scenario are counted through their
        // scenario's state instead.
        this.executionStateStore.addRequestEndedHandler(new BiConsumer<SingleRequestTestResult, ExecutionStateStore.RunType>() {
            @Override
            public void consume(SingleRequestTestResult singleRequestResult, ExecutionStateStore.RunType runType) {
                if (isRequestInAScenario(singleRequestResult)) {
                    return; // we do not handle a request in a scenario here
                }
                reportWriter.writeSingleRequestOutputToFiles(singleRequestResult, outputDirectory);
                failedTestsNumber += ERROR_STATES.contains(singleRequestResult.getState()) ? 1 : 0;
                if (stopOnFailure && ERROR_STATES.contains(singleRequestResult.getState())) {
                    throw new MavenMojoExitingException(new MojoExecutionException(
                            "Test(s) did not pass - Execution aborted due to stopOnFailure=true")); //NOSONAR
                }
            }
        });

        // Unlike the handler above, this one prints every request, including those inside
        // scenarios. It is registered after the reporting handler.
        this.executionStateStore.addRequestEndedHandler(new BiConsumer<SingleRequestTestResult, ExecutionStateStore.RunType>() {
            @Override
            public void consume(SingleRequestTestResult singleRequestResult, ExecutionStateStore.RunType runType) {
                reportWriter.printSingleRequest(singleRequestResult);
            }
        });

        // The after-test notification adds the final state name as the result field, for example
        // "Failure" or "Error".
        if (!StringUtils.isBlank(this.afterTest)) {
            this.executionStateStore.addContainerEndedHandler(new BiConsumer<ContainerTestResult, ExecutionStateStore.RunType>() {
                @Override
                public void consume(ContainerTestResult containerResult, ExecutionStateStore.RunType runType) {
                    if (!isScenarioResult(containerResult)) {
                        return; // we do not handle non scenario results here
                    }
                    logService.info("Sending after test '" + containerResult.getFullName() + "' notification to " + afterTest);
                    sendNotification(afterTest, "AfterTest", containerResult.getFullName(), containerResult.getState().name());
                }
            });
            this.executionStateStore.addRequestEndedHandler(new BiConsumer<SingleRequestTestResult, ExecutionStateStore.RunType>() {
                public void consume(SingleRequestTestResult singleRequestResult, ExecutionStateStore.RunType runType) {
                    if (isRequestInAScenario(singleRequestResult)) {
                        return; // we do not handle a request in a scenario here
                    }
                    logService.info("Sending after test '" + singleRequestResult.getFullName() + "' notification to " + afterTest);
                    sendNotification(afterTest, "AfterTest", singleRequestResult.getFullName(), singleRequestResult.getState().name());
                }
            });
        }
    }

    /**
     * A container counts as a scenario only when its entity type is Scenario; projects and
     * services return false.
     */
    private boolean isScenarioResult(ContainerTestResult containerResult) {
        return containerResult.getEntity().getType() == EntityTo.Type.Scenario;
    }

    /**
     * Only the direct parent is checked, so a request nested one level deeper below a scenario
     * counts as not in a scenario.
     */
    private boolean isRequestInAScenario(SingleRequestTestResult singleRequestResult) {
        return singleRequestResult.getParent() != null
                && singleRequestResult.getParent().getEntity().getType() == EntityTo.Type.Scenario;
    }

    /**
     * Zero is kept as given; only a negative timeout is replaced by 60000 ms. Must run after
     * logService is set, because it logs a warning.
     */
    private void checkParameters() {
        if (httpClientTimeoutInMs < 0) {
            this.logService.warning("Negative value for the HTTP timeout is not allowed. Defaulted to 60,000ms");
            httpClientTimeoutInMs = 60000;
        }
    }

    /**
     * Entry point called by Maven. Exceptions from init and checkLicenseKey leave unwrapped,
     * because those calls are outside the try; anything from loadExport onward is turned into a
     * MojoExecutionException.
     */
    public void execute() throws MojoExecutionException {
        init();
        checkLicenseKey();

        try {
            // The combine callback cannot throw checked exceptions, so it stores any failure here
            // and execute rethrows it once combine has returned.
            final Holder<Throwable> throwableHolder = Holder.empty();
            // Load the collection export
            loadExport();

            // Passing null reads the whole repository tree; the callback receives that tree
            // together with the environment selected in loadExport, or whatever readSelected
            // yields when none was chosen.
            Promises.combine(repositoryDao.readEntityTree(null), environmentsDao.readSelected(),
                    new Promises.CombineCallback<EntityTreeNode, EnvironmentTo, Void>() {
                        @Override
                        public Void on(EntityTreeNode repositoryContent, EnvironmentTo environment) {
                            try {
                                runCases(repositoryContent, environment);
                            } catch (Throwable e) {
                                throwableHolder.value = e;
                            }
                            return null;
                        }
                    });

            // Rethrowing here sends the stored failure through the outer catch, so a
            // RuntimeException from runCases (for example "2 tests did not pass") becomes a
            // MojoExecutionException carrying the same message.
            if (!throwableHolder.isEmpty()) {
                throw throwableHolder.value;
            }
        } catch (Throwable e) {
            throw unwrapExceptionIfRequired(e);
        }
    }

    /**
     * Runs the whole suite between the optional begin and end notifications, then turns the
     * failure count into an exception.
     */
    private void runCases(EntityTreeNode repositoryContent, EnvironmentTo environment) throws MojoExecutionException {
        if (!StringUtils.isBlank(this.begin)) {
            // send notification before all
            logService.info("Sending before tests execution notification to " + begin);
            sendNotification(begin, "Begin");
        }

        // Run the tests
        TestRunner testRunner = new MavenTestRunner(httpClient, assertionEngine, scriptService, environmentsDao, executionStateStore, logService);
        // wait until the run has completed
        final Promise<Void> run = testRunner.run(repositoryContent, repositoryDao, environment);
        // Blocks with no time limit, checking once per second, so a run that never completes keeps
        // the goal waiting.
        Awaitility.await().forever()
                .pollInterval(1, TimeUnit.SECONDS)
                .until(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return run.isDone();
                    }
                });

        // The end notification is sent even when tests failed, because the failure check comes
        // after it; it is skipped when stopOnFailure aborts the run first.
        if (!StringUtils.isBlank(this.end)) {
            // send notification after all
            logService.info("Sending after tests execution notification to " + end);
            sendNotification(end, "End");
        }

        // Builds the message from the count, for example 1 gives "1 test did not pass" and 3 gives
        // "3 tests did not pass".
        if (failedTestsNumber > 0) {
            throw new RuntimeException(
                    format("%s %s did not pass", failedTestsNumber, failedTestsNumber > 1 ? "tests" : "test"
                    ));  //NOSONAR
        }
    }

    /**
     * Returns a MojoExecutionException as is, or unwraps one level when it is the direct cause of
     * the thrown error. Anything else is wrapped with its own message, and deeper nesting is
     * wrapped whole.
     */
    private MojoExecutionException unwrapExceptionIfRequired(Throwable e) {
        if (e instanceof MojoExecutionException) {
            return (MojoExecutionException) e;
        }
        if (e.getCause() instanceof MojoExecutionException) {
            return (MojoExecutionException) e.getCause();
        }
        return new MojoExecutionException(e.getMessage(), e);
    }

    /**
     * Posts the trimmed license key and the running Java version as JSON to the selected license
     * server, then logs the result. Every outcome is only logged, and the method returns normally,
     * with one exception: an unknown licenseServer name throws from getLicenseServer before the
     * try.
     */
    private void checkLicenseKey() {
        logService.info("Acme Runner license key verification");
        final String licenseServerUrl = this.getLicenseServer();

        HttpRequestToImpl validationRequest = new HttpRequestToImpl();

        HttpMethodDefinitionImpl method = new HttpMethodDefinitionImpl();
        method.setName("POST");
        method.setRequestBody(true);
        validationRequest.setMethod(method);

        // The license server value becomes the host of an https URI, with the validation path
        // fixed here.
        UriToImpl uri = new UriToImpl();
        uri.setScheme(UriSchemeToImpl.valueOf("https"));
        uri.setHost(licenseServerUrl);
        uri.setPath("/dhcLicense/validation");
        validationRequest.setUri(uri);

        // The key and the Java version are placed into the JSON text with String.format, so the
        // body is always a two-field object.
        String textBody = String.format("{\"licenseKey\":\"%s\", \"javaVersion\":\"%s\"}",
                licenseKey.trim(),
                System.getProperty("java.version"));

        List<RequestHeaderTo> headers = new ArrayList<RequestHeaderTo>();
        headers.add(new RequestHeaderToImpl("Content-Type", "application/json; charset=utf-8"));
        validationRequest.setHeaders(headers);

        RequestBodyToImpl body = new RequestBodyToImpl();
        body.setBodyType(RequestBodyType.Text);
        body.setTextBody(textBody);
        validationRequest.setBody(body);

        try {
            // A separate client with a 30000 ms timeout, NONE for redirects, and no repository,
            // reusing the proxy settings found in init.
            new ApacheHttpClient(null, 30000, true, FollowRedirects.NONE, proxySettings)
                    .send(validationRequest)
                    .doOnResolve(new Consumer<HttpClientResultTo>() {
                        public void consume(HttpClientResultTo httpResult) {
                            // A missing result, response, status or code falls through to the
                            // invalid-key messages, just as any code other than 200 or 204 does.
                            if (httpResult != null && httpResult.getResponse() != null) {
                                if (httpResult.getResponse().getStatus() != null
                                        && httpResult.getResponse().getStatus().getCode() != null) {
                                    switch (httpResult.getResponse().getStatus().getCode()) {
                                        case 204:
                                        case 200:
                                            logService.info("Acme Runner license key is valid. Thank you for using Acme Runner.");
                                            return;
                                        default:
                                            // continue executing and fail with invalid key
                                    }
                                }
                            }

                            // A blank key gives the missing-key line; a non-blank key that was
                            // refused gives the expired line.
                            log(LogService.Severity.Error, MESSAGE_SEPARATOR,
                                    isBlank(licenseKey) ? MESSAGE_LICENSE_KEY_MISSING : MESSAGE_LICENSE_KEY_EXPIRED);
                            log(LogService.Severity.Error, MESSAGES_LICENSE_KEY_INVALID);
                        }
                    })
                    .doOnReject(new Consumer<Throwable>() {
                        public void consume(Throwable error) {
                            log(LogService.Severity.Error, MESSAGE_SEPARATOR,
                                    MESSAGE_LICENSE_KEY_FAILED);
                            // Only connection and socket timeouts add the message asking to allow
                            // access to the license server; other errors get only the failed and
                            // invalid blocks.
                            if (error instanceof SocketTimeoutException
                                    || error instanceof ConnectException) {
                                log(LogService.Severity.Error, MESSAGE_LICENSE_SERVER_TIMED_OUT);
                            }
                            log(LogService.Severity.Error, MESSAGES_LICENSE_KEY_INVALID);
                            // The full cause with its stack is logged only when Maven debug
                            // logging is on.
                            if (getLog().isDebugEnabled()) {
                                logService.error("License check failed due to following reason", error);
                            }
                        }
                    });
        } catch (Throwable e) {
            // Covers errors thrown while building or sending the request, as opposed to the
            // rejections handled by doOnReject.
            log(LogService.Severity.Error, MESSAGE_SEPARATOR,
                    MESSAGE_LICENSE_KEY_FAILED);
            log(LogService.Severity.Error, MESSAGES_LICENSE_KEY_INVALID);
            logService.error(e.getMessage());
        }
    }

    /**
     * Logs each message as its own line at the same severity, which keeps the banner blocks
     * aligned.
     */
    private void log(LogService.Severity severity, String... messages) {
        for (String message : messages) {
            logService.log(severity, message);
        }
    }

    /**
     * Maps the licenseServer parameter to its server host. Unlike followRedirects, the name must
     * match a LicenseServer constant exactly, including case.
     */
    private String getLicenseServer() {
        final LicenseServer licenseServerValue;
        try {
            licenseServerValue = LicenseServer.valueOf(licenseServer);
        } catch (IllegalArgumentException iae) {
            throw new RuntimeException(
                    "Invalid licenseServer provided " + licenseServer + " should be among: "
                            + Arrays.toString(LicenseServer.values()));   //NOSONAR
        }
        return licenseServerValue.licenseServerUrl;
    }

    /**
     * Load the export file into an in-memory data structure.
     *
     * @throws MojoExecutionException when the input file does not exist, contains no entities,
     *                                or when both the selected context and the selected environment are set
     */
    private void loadExport() throws Throwable {
        // Reads the export, checks the environment parameters, and sorts the entities into the
        // environment store and the repository store that execute reads afterwards.
        logService.info("Loading " + this.file);

        Path importFile = Paths.get(this.file);
        if (!Files.exists(importFile)) {
            throw new MojoExecutionException("File " + this.file + " does not exist");
        }

        // The file is decoded as UTF-8. Its version is read before parsing so that it can be
        // reported if parsing fails.
        String fileContent = new String(Files.readAllBytes(importFile), StandardCharsets.UTF_8);
        String fileVersion = importParser.findFileVersion(fileContent);
        Map<String, EntityTo> entities;
        try {
            entities = importParser.parse(fileContent);
        } catch (Exception exception) {
            throw new VersionErrorMojoExecutionException(
                    "Provided file cannot be parsed, it seems your maven plugin version does not match the version of Acme Runner on which the JSON file was produced.\n\n",
                    fileVersion,
                    exception
            );
        }

        // A null or empty entity map stops the goal here, before any environment is selected.
        if (Objects.isNullOrEmpty(entities)) {
            throw new MojoExecutionException("No scenarios to run");
        }

        // Both parameters set is an error; checking this first means that below at most one of
        // them is non-blank.
        if (!isBlank(selectedEnvironment) && !isBlank(selectedContext)) {
            throw new MojoExecutionException(
                    "Parameters \"selectedContext\" and \"selectedEnvironment\" are mutually exclusive. "
                            + "Please use the latter.");
        }

        if (isBlank(selectedEnvironment) && isBlank(selectedContext)) {
            logService.info("No environment selected");
        } else {
            if (!isBlank(selectedContext)) {
                logService.warning(
                        "The parameter \"selectedContext\" is deprecated and its support will be discontinued in a few versions. "
                                + "Please use \"selectedEnvironment\" instead.");
            }

            // Since at most one is set here, this takes whichever one is non-blank. The result is
            // written back into selectedEnvironment so that the name checks below use it.
            selectedEnvironment = firstNonBlank(selectedEnvironment, selectedContext);
            // The selection is stored before the environments are persisted, so it refers only to
            // a name at this point.
            environmentsDao.patchSelected(selectedEnvironment);
        }

        // Becomes true when at least one environment entity in the file has exactly the selected
        // name, including case.
        boolean isSelectedEnvironmentInFile = false;
        if (this.variables != null) {
            logService.info("Found custom variables: " + this.variables); //NOSONAR
        }
        // We separate entities by their type, since: environment will be selected, scenarios will be run, etc.
        for (EntityTo entity : entities.values()) {
            // Entities that are null or have no type are skipped rather than failing the import.
            if (entity == null || entity.getType() == null) {
                continue;
            }

            switch (entity.getType()) {
                case Context:
                    // The Context type holds environments, so these entities are cast to
                    // EnvironmentTo and kept apart from the runnable entities.
                    environmentsDao.persist((EnvironmentTo) entity);
                    isSelectedEnvironmentInFile |= entity.getName().equals(selectedEnvironment);
                    break;
                case Request:
                case Project:
                case Scenario:
                case Service:
                    // Only these four types reach the repository and can be run; any other type
                    // falls to the default case and is dropped.
                    repositoryDao.persist(entity);
                    break;
                default:
                    // Ignore the other entity types
            }
        }

        // A selected name that no environment in the file matches only logs a warning, and the run
        // goes on.
        if (isSelectedEnvironmentInFile) {
            logService.info("Selected environment: '" + selectedEnvironment + "'");
        } else if (!isBlank(selectedEnvironment)) {
            logService.warning(format("Selected environment \"%s\" was not found in the file.", selectedEnvironment));
        }
    }

    /**
     * Event-only notification, used for Begin and End.
     */
    private void sendNotification(String url, String event) {
        sendNotification(url, event, null, null);
    }

    /**
     * Notification with the test's full name, used for BeforeTest.
     */
    private void sendNotification(String url, String event, String name) {
        sendNotification(url, event, name, null);
    }

    /**
     * Posts a small JSON object and leaves out blank fields; for example, sendNotification(end,
     * "End") sends only the event field, while AfterTest also carries the name and the result
     * state. Errors are logged as warnings and never rethrown, so a failed notification does not
     * stop the tests.
     */
    private void sendNotification(String url, String event, String name, String result) {
        JsonObject jsonObject = new JsonObjectImpl(jsonEngine)
                .put("event", new JsonStringImpl(event));
        if (!isBlank(name)) {
            jsonObject.put("name", new JsonStringImpl(name));
        }
        if (!isBlank(result)) {
            jsonObject.put("result", new JsonStringImpl(result));
        }
        // A new client is built for each notification, with automatic retries turned off so that
        // each event is posted once.
        CloseableHttpClient closeableClient = HttpClientBuilder.create()
                .setConnectionTimeToLive(60, TimeUnit.SECONDS)
                .disableAutomaticRetries().build();
        try {
            HttpPost httpPost = new HttpPost(url);

            HttpEntity entity = new ByteArrayEntity(jsonObject.toString().getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON);
            
            httpPost.setHeader("User-Agent", "maven-plugin/1.0");
            httpPost.setEntity(entity);

            // The response is not inspected, so any HTTP status counts as sent.
            closeableClient.execute(httpPost);

        } catch (Throwable e) {
            e.printStackTrace();
            logService.warning(e.getMessage());
        } finally {
            // The client is closed on every path; a failure to close is only logged.
            try {
                closeableClient.close();
            } catch (IOException e) {
                e.printStackTrace();
                logService.warning(e.getMessage());
            }
        }
    }

    /**
     * The setters below assign one field each and return this, so calls can be chained before
     * execute.
     */
    TestRunnerMojo setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
        return this;
    }

    public TestRunnerMojo setFile(String file) {
        this.file = file;
        return this;
    }

    TestRunnerMojo setStopOnFailure(Boolean stopOnFailure) {
        this.stopOnFailure = stopOnFailure;
        return this;
    }

    TestRunnerMojo setSelectedEnvironment(String selectedEnvironment) {
        this.selectedEnvironment = selectedEnvironment;
        return this;
    }

    TestRunnerMojo setXhrEmulation(Boolean xhrEmulation) {
        this.xhrEmulation = xhrEmulation;
        return this;
    }

    TestRunnerMojo setLicenseServer(String licenseServer) {
        this.licenseServer = licenseServer;
        return this;
    }

    TestRunnerMojo setHttpClientTimeoutInMs(Integer httpClientTimeoutInMs) {
        this.httpClientTimeoutInMs = httpClientTimeoutInMs;
        return this;
    }

    TestRunnerMojo setAfterTest(String afterTest) {
        this.afterTest = afterTest;
        return this;
    }

    TestRunnerMojo setBeforeTest(String beforeTest) {
        this.beforeTest = beforeTest;
        return this;
    }

    TestRunnerMojo setBegin(String begin) {
        this.begin = begin;
        return this;
    }

    TestRunnerMojo setVariables(Properties variables) {
        this.variables = variables;
        return this;
    }

    TestRunnerMojo setEnd(String end) {
        this.end = end;
        return this;
    }

    TestRunnerMojo setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public TestRunnerMojo setFollowRedirects(String followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    /**
     * Only FORCE_UNIX_CHARACTERS is handled; any other constant throws. It must be called before
     * execute to take effect.
     */
    TestRunnerMojo enable(Option option) {
        switch (option) {
            case FORCE_UNIX_CHARACTERS:
                isForcingUnixCharacters = true;
                return this;
            default:
                throw new IllegalArgumentException("Unsupported option: " + option.name());
        }
    }

    private static final int LICENSE_CHECK_TIMEOUT = 30000;

    /**
     * The two states that count as a failed test; any other state neither adds to
     * failedTestsNumber nor triggers stopOnFailure.
     */
    private static final List<TestResult.State> ERROR_STATES = Arrays.asList(TestResult.State.Failure, TestResult.State.Error);
}
