package com.obletix.client.plaform.json;

import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonUtils;
import com.obletix.client.platform.json.JsonValue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JsonEngineImplTest {

    private final JsonEngineImpl engine = new JsonEngineImpl();

    private JsonValue json(String text) throws JsonException {
        return engine.fromJson(text);
    }

    @Test
    public void jsonPathFindsMissesAndCollects() throws JsonException {
        JsonValue root = json("{\"pets\": [{\"name\": \"Rex\", \"age\": 3}, {\"name\": \"Tom\", \"age\": null}]}");

        assertEquals("Rex", engine.jsonPath(root, "$.pets[0].name").isString().stringValue());
        assertNull(engine.jsonPath(root, "$.pets[0].owner"));
        assertNotNull(engine.jsonPath(root, "$.pets[1].age").isNull());
        assertEquals("[\"Rex\",\"Tom\"]", engine.jsonPath(root, "$.pets[*].name").toString());
        assertEquals("[\"Rex\",\"Tom\"]", engine.jsonPath(root, "$..name").toString());
        assertEquals("[\"Tom\"]", engine.jsonPath(root, "$.pets[?(@.name == 'Tom')].name").toString());
        try {
            engine.jsonPath(root, "$.pets[?(@.name ==)]");
            fail("a bad path throws");
        } catch (JsonException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void onlyOneJsonValueIsRead() throws JsonException {
        assertEquals(3.0, json(" 3 ").isNumber().doubleValue(), 0);
        assertNotNull(json("null").isNull());
        for (String notOneValue : new String[]{"{\"a\": 1} trailing", "[1] [2]", "not json", ""}) {
            try {
                json(notOneValue);
                fail("not one JSON value: " + notOneValue);
            } catch (JsonException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    @Test
    public void valuesAreWrittenBackAsTheyWereRead() throws JsonException {
        String text = "{\"code\":201,\"ratio\":0.5,\"ok\":true,\"tags\":[\"a\",\"\u20ac\"],\"owner\":null}";
        assertEquals(text, json(text).toString());
    }

    @Test
    public void containsLooksIntoStringsArraysAndObjects() throws JsonException {
        assertTrue(JsonUtils.contains(json("\"a Rex b\""), json("\"Rex\"")));
        assertFalse(JsonUtils.contains(json("\"a Rex b\""), json("\"rex\"")));
        assertTrue(JsonUtils.contains(json("[1, 2, 3]"), json("2")));
        assertTrue(JsonUtils.contains(json("[1, 2, 3]"), json("[3, 1]")));
        assertFalse(JsonUtils.contains(json("[1, 2, 3]"), json("[3, 4]")));
        assertTrue(JsonUtils.contains(json("[{\"a\": 1}, {\"b\": [2]}]"), json("{\"b\": [2]}")));
        assertTrue(JsonUtils.contains(json("{\"a\": 1, \"b\": {\"c\": 2}}"), json("{\"b\": {\"c\": 2}}")));
        assertFalse(JsonUtils.contains(json("{\"a\": 1}"), json("{\"a\": 2}")));
        assertTrue(JsonUtils.contains(json("{\"a\": 1}"), json("\"a\"")));
    }
}
