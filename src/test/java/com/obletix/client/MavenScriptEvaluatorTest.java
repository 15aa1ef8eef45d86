/*
 * Checks how MavenScriptEvaluator expands placeholders in text. The sources are the variables of
 * the selected DEV environment, Maven properties that take precedence over them, methods called on
 * a value (text, JSON, encoding and hashing), generated values, and names that walk into the
 * repository's projects, requests and last responses. Every test goes through evaluate, which
 * hands the same in-memory environment DAO and Maven repository DAO to the evaluator and returns
 * the expanded string. The Properties object given to the constructor is the one tests change
 * later, so a setProperty inside a test affects the next evaluation.
 */
package com.obletix.client;

import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDaoMem;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.http.ByteBackedBlob;
import com.obletix.client.log.impl.MockLogService;
import com.obletix.client.model.environment.EnvironmentVariableTo;
import com.obletix.client.model.impl.EnvironmentToImpl;
import com.obletix.client.model.impl.EnvironmentVariableToImpl;
import com.obletix.client.model.impl.HttpRequestToImpl;
import com.obletix.client.model.impl.ProjectToImpl;
import com.obletix.client.net.http.impl.HttpClientResultToImpl;
import com.obletix.client.net.http.request.impl.HttpMethodDefinitionImpl;
import com.obletix.client.net.http.response.impl.HttpResponseToImpl;
import com.obletix.client.net.http.response.impl.HttpStatusToImpl;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.impl.RequestBodyToImpl;
import com.obletix.client.net.request.impl.RequestHeaderToImpl;
import com.obletix.client.net.response.impl.ResponseBodyToImpl;
import com.obletix.client.net.uri.impl.UriToImpl;
import com.obletix.client.plaform.Base64Impl;
import com.obletix.client.plaform.CryptoApiImpl;
import com.obletix.client.plaform.RandomValueGeneratorImpl;
import com.obletix.client.plaform.json.JsonEngineImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MavenScriptEvaluatorTest {

    /**
     * Given both to the evaluator's constructor and to each evaluate call; tests persist entities
     * into it after setUp and the evaluator sees them.
     */
    private final RepositoryDaoMaven repositoryDao = new RepositoryDaoMaven();
    private final EnvironmentsDaoMem environmentsDao = new EnvironmentsDaoMem();
    /**
     * Maven properties: empty after setUp and filled by single tests. They start empty for each
     * test because JUnit builds a new instance per test method.
     */
    private final Properties variables = new Properties();
    private MavenScriptEvaluator evaluator;

    private static EnvironmentVariableTo variable(String name, String value) {
        EnvironmentVariableTo variable = new EnvironmentVariableToImpl();
        variable.setName(name);
        variable.setValue(value);
        return variable;
    }

    @Before
    public void setUp() {
        EnvironmentToImpl environment = new EnvironmentToImpl();
        environment.setName("DEV");
        environment.setVariables(new ArrayList<EnvironmentVariableTo>());
        environment.getVariables().add(variable("host", "api.local"));
        environment.getVariables().add(variable("pet", "Rex"));
        environment.getVariables().add(variable("body", "{\"a\": [1, 2, 3], \"b\": \"x\"}"));
        environmentsDao.persist(environment);
        // Without this selection the DEV variables host, pet and body are not used, and
        // expectations such as "Rex" for ${pet} depend on them.
        environmentsDao.patchSelected("DEV");
        evaluator = new MavenScriptEvaluator(new Base64Impl(), new CryptoApiImpl(), new JsonEngineImpl(),
                new RandomValueGeneratorImpl(), new BlobReaderImpl(), variables, repositoryDao,
                new MockLogService(MavenScriptEvaluatorTest.class));
    }

    private String evaluate(String expression) {
        // evaluate yields a promise; Promises.get turns it into the plain string the assertions
        // compare.
        return Promises.get(evaluator.evaluate(expression, environmentsDao, repositoryDao));
    }

    @Test
    public void textAndVariablesOfTheEnvironmentAndOfMaven() {
        assertEquals("no expression", evaluate("no expression"));
        // Both ${pet} and the bare {pet} form are expanded, while text outside placeholders is
        // copied unchanged.
        assertEquals("http://api.local/pets/Rex", evaluate("http://${host}/pets/{pet}"));

        // pet now exists both in DEV ("Rex") and as a Maven property ("Tom"); the expected "Tom"
        // shows the property wins.
        variables.setProperty("pet", "Tom");
        assertEquals("api.local/Tom", evaluate("${host}/${pet}"));
    }

    @Test
    public void textMethods() {
        assertEquals("REX rex", evaluate("${pet.upper()} ${pet.lower()}"));
        assertEquals("ex|Re|Rex!", evaluate("${pet.substring(1)}|${pet.substring(0, 2)}|${pet.concat(\"!\")}"));
        assertEquals("\"Rex\" 'Rex'", evaluate("${pet.string()} ${pet.string(\"'\")}"));
        // length() counts the characters of text ("Rex" gives 3) but the keys of a JSON object
        // (body has a and b, giving 2). size() counts the three elements of the array a.
        assertEquals("3 3 2", evaluate("${pet.length()} ${body.a.size()} ${body.length()}"));
        // Inside a quoted argument a doubled backslash stands for one, so this Java literal
        // reaches the evaluator as a\\ and appends a single backslash.
        assertEquals("Rexa\\ Rex", evaluate("${pet.concat(\"a\\\\\")} ${pet}"));
    }

    @Test
    public void jsonPathSelectsInsideAJsonValue() {
        // A JSONPath selection of an array comes back as compact JSON without spaces, unlike the
        // spaced text stored in the variable.
        assertEquals("2 x [1,2,3]", evaluate("${body.jsonPath(\"$.a[1]\")} ${body.b} ${body.jsonPath(\"$.a\")}"));

        // inner holds a JSON document as a string; navigating nested.inner.x parses that string
        // again as JSON, giving 1.
        variables.setProperty("nested", "{\"inner\": \"{\\\"x\\\": 1}\"}");
        assertEquals("1", evaluate("${nested.inner.x}"));
    }

    @Test
    public void encodingAndHashMethods() {
        assertEquals("UmV4", evaluate("${pet.base64()}"));
        // The hashes are computed with CryptoApiImpl rather than written out, so only the method
        // dispatch and argument parsing are under test.
        assertEquals(new CryptoApiImpl().md5("Rex"), evaluate("${pet.md5()}"));
        // Hash names and output types are passed as quoted strings, and "sha256" in lower case
        // still selects SHA256.
        assertEquals(new CryptoApiImpl().hash(com.obletix.client.platform.CryptoApi.HashType.SHA256, "Rex",
                com.obletix.client.platform.CryptoApi.Output.Hex), evaluate("${pet.sha(\"sha256\", \"Hex\")}"));
        // hmac called with no output argument is expected to match Base64 output.
        assertEquals(new CryptoApiImpl().hmac(com.obletix.client.platform.CryptoApi.HashType.SHA1, "key", "Rex",
                com.obletix.client.platform.CryptoApi.Output.Base64), evaluate("${pet.hmac(\"SHA1\", \"key\")}"));
    }

    @Test
    public void generatedValues() {
        assertTrue(evaluate("${uuid()}").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        int random = Integer.parseInt(evaluate("${random(5)}"));
        assertTrue(random >= 0 && random < 5);
        // A bound of zero still yields a parseable non-negative integer, rather than an error or
        // the unexpanded text.
        assertTrue(Integer.parseInt(evaluate("${random(0)}")) >= 0);
        // timestamp() is compared against the clock read before and after it, so it is
        // milliseconds since the epoch.
        long before = System.currentTimeMillis();
        long timestamp = Long.parseLong(evaluate("${timestamp()}"));
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    @Test
    public void aRequestOfTheRepositoryAndItsLastResponse() {
        ProjectToImpl project = new ProjectToImpl();
        project.setId("p1");
        project.setName("Pets");
        repositoryDao.persist(project);
        HttpRequestToImpl request = new HttpRequestToImpl();
        request.setId("r1");
        request.setName("Create");
        request.setParent(project);
        HttpMethodDefinitionImpl method = new HttpMethodDefinitionImpl();
        method.setName("POST");
        request.setMethod(method);
        UriToImpl uri = new UriToImpl();
        uri.setHost("api.local");
        uri.setPath("/pets");
        request.setUri(uri);
        request.getHeaders().add(new RequestHeaderToImpl("Kind", "cat"));
        RequestBodyToImpl requestBody = new RequestBodyToImpl();
        requestBody.setBodyType(RequestBodyType.Text);
        requestBody.setTextBody("{\"name\": \"${pet}\"}");
        request.setBody(requestBody);
        repositoryDao.persist(request);
        // A project on its own expands to compact JSON with its name and type.
        assertEquals("{\"name\":\"Pets\",\"type\":\"Project\"}", evaluate("${Pets}"));
        // The path goes project name, then request name, then request. headers.kind finds the
        // header stored as "Kind", so header lookup ignores case. body.name first expands ${pet}
        // inside the body, then reads the JSON field.
        assertEquals("POST cat Rex", evaluate("${Pets.Create.request.method} ${Pets.Create.request.headers.kind} "
                + "${Pets.Create.request.body.name}"));
        // The body is changed on the object already persisted, and the expected output shows the
        // evaluator reads the current text. Text that is not JSON is returned whole after
        // expansion.
        requestBody.setTextBody("name=${pet}");
        assertEquals("name=Rex", evaluate("${Pets.Create.request.body}"));

        HttpResponseToImpl response = new HttpResponseToImpl();
        HttpStatusToImpl status = new HttpStatusToImpl();
        status.setCode(201);
        response.setStatus(status);
        response.setHeaders(new ArrayList<>());
        response.getHeaders().add(new RequestHeaderToImpl("Location", "/pets/7"));
        ResponseBodyToImpl body = new ResponseBodyToImpl();
        body.setBlob(new ByteBackedBlob("{\"id\": 7}".getBytes(StandardCharsets.UTF_8), "application/json"));
        response.setBody(body);
        HttpClientResultToImpl result = new HttpClientResultToImpl();
        result.setRequest(request);
        result.setResponse(response);
        // Stored as the last result of request r1, which the response paths below read; the
        // Location header is again matched in lower case.
        repositoryDao.persistResult(result);

        assertEquals("201 7 /pets/7", evaluate("${Pets.Create.response.status.code} ${Pets.Create.response.body.id} "
                + "${Pets.Create.response.headers.location}"));
    }

    @Test
    public void whatCannotBeEvaluatedIsKeptAsWritten() {
        // Unknown variables, unknown methods and unknown entities leave the placeholder exactly as
        // written instead of failing the whole string.
        assertEquals("${nothing} ${pet.unknown()} ${Pets.Nothing}", evaluate("${nothing} ${pet.unknown()} ${Pets.Nothing}"));
        assertEquals("${pet", evaluate("${pet"));
        // The braces of the JSON text are not taken for a bare {name} placeholder, so only ${pet}
        // changes.
        assertEquals("{\"name\": \"Rex\"}", evaluate("{\"name\": \"${pet}\"}"));
        // A malformed argument list keeps the placeholder as written.
        assertEquals("${pet.substring(1 2)}", evaluate("${pet.substring(1 2)}"));
        // An argument of the wrong type behaves differently: the call is dropped and the plain
        // value "Rex" comes out.
        assertEquals("Rex", evaluate("${pet.substring(\"one\")}"));
    }
}
