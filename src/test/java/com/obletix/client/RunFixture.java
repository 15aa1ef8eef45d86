/*
 * Builds an export from JSON entity strings, persists it into a Maven repository DAO, and runs it
 * with MavenTestRunner. The runner is wired to real engines, an Apache HTTP client and an empty
 * environment DAO. Its end-of-request and end-of-container events fill the requests and scenarios
 * maps by name, which tests read after run returns. The static helpers write entities in the
 * export format for run to parse, and assertionStates reads back the outcome of one request.
 */
package com.obletix.client;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDaoMem;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.gwt_excluded.PureJavaTimer;
import com.obletix.client.html.HtmlKitImpl;
import com.obletix.client.http.HttpDateImpl;
import com.obletix.client.http.client.ApacheHttpClient;
import com.obletix.client.log.impl.MockLogService;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.impl.ImportParserImpl;
import com.obletix.client.plaform.Base64Impl;
import com.obletix.client.plaform.CryptoApiImpl;
import com.obletix.client.plaform.RandomValueGeneratorImpl;
import com.obletix.client.plaform.json.JsonEngineImpl;
import com.obletix.client.plaform.xml.XmlEngineImpl;
import com.obletix.client.script.ScriptService;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.impl.AssertionEngineImpl;
import com.obletix.client.tests.impl.ExecutionStateStore;
import com.obletix.client.util.RhinoRegularExpressionEngine;
import com.obletix.client.utils.EntityCloner;
import com.obletix.client.utils.Timer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Runs the entities of an export with MavenTestRunner, joined as TestRunnerMojo joins it, and keeps
 * the results of the requests and the scenarios by name.
 */
public class RunFixture {

    /**
     * Filled from the runner's callbacks in the order requests end; a second request with the same
     * name replaces the first.
     */
    public final Map<String, SingleRequestTestResult> requests = new LinkedHashMap<>();
    public final Map<String, ContainerTestResult> scenarios = new LinkedHashMap<>();

    /**
     * A request entity of the export format; the assertions are given as the JSON of their array.
     */
    public static String request(String id, String name, String parentId, String hostAndPort, String path, String assertions) {
        // Values are inserted without escaping, so each must already be valid inside a JSON
        // string, and callers escape backslashes themselves. Every request is a GET over http to
        // hostAndPort.
        return "{\"id\": \"" + id + "\", \"type\": \"Request\", \"name\": \"" + name + "\", \"parentId\": \"" + parentId + "\","
                + " \"method\": {\"name\": \"GET\"}, \"uri\": {\"scheme\": {\"name\": \"http\"}, \"host\": \"" + hostAndPort
                + "\", \"path\": \"" + path + "\"}, \"assertions\": " + assertions + "}";
    }

    /**
     * An assertion of the export format.
     */
    public static String assertion(String subject, String path, String comparison, String value) {
        // Same rule: path and value go in as they are, which is why tests pass doubled backslashes
        // for regular expressions.
        return "{\"subject\": \"" + subject + "\", \"path\": \"" + path + "\", \"comparison\": \"" + comparison
                + "\", \"value\": \"" + value + "\"}";
    }

    public RunFixture run(String... entities) throws Throwable {
        // Static hooks read by the code under test; they are set again on every run and stay set
        // afterwards. Entities are cloned through Java serialization.
        EntityCloner.ENTITY_CLONER = new EntityCloner() {
            public <T extends EntityTo> T clone(T entity) {
                return SerializationUtils.clone(entity);
            }
        };
        Timer.TIMER = PureJavaTimer.getPureJavaTimer();
        JsonEngineImpl jsonEngine = new JsonEngineImpl();
        RepositoryDaoMaven repositoryDao = new RepositoryDaoMaven();
        // Wraps the entities into a version 1.0 export, and each parsed entity is persisted before
        // anything runs.
        for (EntityTo entity : new ImportParserImpl(jsonEngine).parse("{\"version\": \"1.0\", \"entities\": ["
                + String.join(",", entities) + "]}").values()) {
            repositoryDao.persist(entity);
        }
        // No environment is stored or selected, and the Maven properties below are empty, so
        // placeholders have no variables to resolve from.
        EnvironmentsDaoMem environmentsDao = new EnvironmentsDaoMem();
        MockLogService logService = new MockLogService(RunFixture.class);
        BlobReaderImpl blobReader = new BlobReaderImpl();
        ScriptService scriptService = new MavenScriptEvaluator(new Base64Impl(), new CryptoApiImpl(), jsonEngine,
                new RandomValueGeneratorImpl(), blobReader, new Properties(), repositoryDao, logService);
        AssertionEngineImpl assertionEngine = new AssertionEngineImpl(jsonEngine, new XmlEngineImpl(),
                new RhinoRegularExpressionEngine(), new HttpDateImpl(), blobReader, new HtmlKitImpl(), scriptService);
        ExecutionStateStore executionStateStore = new ExecutionStateStore();
        // Registered before the run starts, so no end event is missed.
        executionStateStore.addRequestEndedHandler((result, runType) -> requests.put(result.getName(), result));
        executionStateStore.addContainerEndedHandler((result, runType) -> scenarios.put(result.getName(), result));

        Promise<Void> run = new MavenTestRunner(new ApacheHttpClient(repositoryDao), assertionEngine, scriptService,
                environmentsDao, executionStateStore, logService).run(repositoryDao.readEntityTreeSync(null), repositoryDao, null);
        // Polls every 50 ms for at most 300 rounds, about 15 seconds, and returns whether or not
        // the run finished. Results that arrived by then are in the maps.
        for (int i = 0; i < 300 && !run.isDone(); i++) {
            Thread.sleep(50);
        }
        return this;
    }

    /**
     * The states of the assertions of the last try of a request, in their order.
     */
    public List<AssertionResultTo.AssertionState> assertionStates(String requestName) {
        List<AssertionResultTo.AssertionState> states = new ArrayList<>();
        // Reads the try that decided the result, so retries skipped after a pass do not hide the
        // assertions; the request must have ended under this name.
        for (AssertionResultTo assertion : requests.get(requestName).getLastNonSkippedTry().get().getAssertionsResults()) {
            states.add(assertion.getAssertionState());
        }
        return states;
    }
}
