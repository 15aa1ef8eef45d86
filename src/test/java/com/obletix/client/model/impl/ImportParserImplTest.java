/*
 * Parses a fixed import file holding every kind of entity and checks the version, the entity keys,
 * the parent links and the request, scenario and environment properties that a run depends on. The
 * parsed map is keyed by entity id, and parents are links to the same parsed objects, which is why
 * the test compares them with assertSame.
 */
package com.obletix.client.model.impl;

import com.obletix.client.model.EntityTo;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.plaform.json.JsonEngineImpl;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ImportParserImplTest {

    private final ImportParserImpl parser = new ImportParserImpl(new JsonEngineImpl());

    @Test
    public void everyEntityOfTheFileWithThePropertiesTheRunUses() throws Throwable {
        // The relative path resolves against the working directory, so the test expects to run
        // from the project root.
        String content = new String(Files.readAllBytes(Paths.get("src/test/resources/every-entity.json")), StandardCharsets.UTF_8);
        assertEquals("2.1", parser.findFileVersion(content));

        Map<String, EntityTo> entities = parser.parse(content);

        // Comparing keySet as a list also checks iteration order, which must follow the order of
        // the entities in the file.
        assertEquals(Arrays.asList("p1", "v1", "s1", "r1", "r2", "e1"), Arrays.asList(entities.keySet().toArray()));
        assertNull(entities.get("p1").getParent());
        assertSame(entities.get("p1"), entities.get("v1").getParent());
        ScenarioTo scenario = (ScenarioTo) entities.get("s1");
        assertEquals(EntityTo.Type.Scenario, scenario.getType());
        assertSame(entities.get("v1"), scenario.getParent());
        assertEquals(Arrays.asList("Create", "Read"), scenario.getRequestOrder());

        HttpRequestTo create = (HttpRequestTo) entities.get("r1");
        assertSame(scenario, create.getParent());
        assertEquals("POST", create.getMethod().getName());
        // Placeholders such as ${host} are kept as written, so the URI prints them unexpanded
        // along with the query and fragment.
        assertEquals("https://${host}/pets?a=1#top", UriUtils.printUri(create.getUri(), UriUtils.SchemePrintOption.PRINT_SCHEME));
        assertTrue(create.getUri().getQuery().getItems().get(1).isEncoded());
        assertFalse(create.getHeaders().get(1).isEnabled());
        assertEquals("Content-Type", create.getHeaders().get(0).getName());
        assertEquals(RequestBodyType.Text, create.getBody().getBodyType());
        assertEquals("{\"name\": \"${pet}\"}", create.getBody().getTextBody());
        assertTrue(create.isBodyEvaluationDisabled());
        AssertionTo status = create.getAssertions().get(0);
        // The enabled flag, subject, path, comparison and expected value are compared together as
        // one five-element list.
        assertEquals(Arrays.asList(true, AssertionTo.Subject.ResponseStatus, "code", AssertionTo.Comparison.Equals, "201"),
                Arrays.asList(status.isEnabled(), status.getSubject(), status.getPath(), status.getComparison(), status.getValue()));
        assertFalse(create.getAssertions().get(1).isEnabled());
        // Retry is enabled with a count of 2 and an interval of 3 seconds; r2 has no retry setting
        // and gets null.
        assertEquals(Arrays.asList(true, 2, 3), Arrays.asList(create.getRetryConfiguration().isEnabled(),
                create.getRetryConfiguration().getRetryCount(), create.getRetryConfiguration().getIntervalInSeconds()));

        HttpRequestTo read = (HttpRequestTo) entities.get("r2");
        assertTrue(read.getMethod().isCustom());
        // A placeholder in the scheme is kept as the scheme name rather than being rejected.
        assertEquals("${scheme}", read.getUri().getScheme().getName());
        assertNull(read.getRetryConfiguration());
        assertEquals("q", read.getBody().getFormBody().getItems().get(0).getName());

        EnvironmentTo environment = (EnvironmentTo) entities.get("e1");
        // Environments are parsed with the entity type Context.
        assertEquals(EntityTo.Type.Context, environment.getType());
        assertEquals("localhost:8080", environment.getVariables().get(0).getValue());
        assertFalse(environment.getVariables().get(1).getEnabled());
    }
}
