/*
 * Turns an exported JSON document into model objects. parse walks the "entities" array once,
 * building each entity through newEntity, which passes requests on to newRequest and from there to
 * newUri and newBody; a second pass then links the parents. The static getters each read one
 * member and fall back to null or a given default when the member is absent, so optional parts of
 * an entity are simply left unset. findFileVersion reads only the version and returns null instead
 * of throwing.
 */
package com.obletix.client.model.impl;

import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.environment.EnvironmentVariableTo;
import com.obletix.client.net.http.request.HttpVersion;
import com.obletix.client.net.http.request.impl.HttpMethodDefinitionImpl;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.request.impl.RequestBodyToImpl;
import com.obletix.client.net.request.impl.RequestHeaderToImpl;
import com.obletix.client.net.uri.UriQueryParamTo;
import com.obletix.client.net.uri.UriSchemeTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.net.uri.impl.UriQueryParamToImpl;
import com.obletix.client.net.uri.impl.UriQueryToImpl;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.net.uri.impl.UriToImpl;
import com.obletix.client.platform.json.JsonArray;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonException;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonUtils;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a collection export: a top-level "version" and an "entities" array, each entity keyed by
 * the bean property names of its interface, with its parent given by "parentId".
 */
public class ImportParserImpl {

    /**
     * The engine that turns the content text into a JSON tree; both public methods go through it.
     */
    private final JsonEngine jsonEngine;

    public ImportParserImpl(JsonEngine jsonEngine) {
        this.jsonEngine = jsonEngine;
    }

    /**
     * The version the file was written with, or null when the file holds none or is not JSON.
     */
    public String findFileVersion(String content) {
        // Catching Throwable turns any exception or error raised while parsing or reading into
        // null, and a missing version member also gives null.
        try {
            return getString(jsonEngine.fromJson(content).isObject(), "version");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The entities by id, in the order of the file, each parent set as the parent object itself.
     */
    public Map<String, EntityTo> parse(String content) throws JsonException {
        // The entities come from the top-level object's "entities" array, and each element is read
        // as an object.
        JsonArray items = jsonEngine.fromJson(content).isObject().get("entities").isArray();
        // Keyed by id in file order; a later entity with an id already seen replaces the earlier
        // value but keeps the earlier position.
        Map<String, EntityTo> entities = new LinkedHashMap<>();
        // Parent ids are only collected here, because a parent may come after its child in the
        // file and may not exist yet in entities.
        Map<EntityTo, String> parentIds = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).isObject();
            // The type name must match an enum constant exactly: an absent type gives a null name
            // and valueOf throws NullPointerException, an unknown name gives
            // IllegalArgumentException, and both escape parse.
            EntityTo entity = newEntity(EntityTo.Type.valueOf(getString(item, "type")), item);
            entity.setId(getString(item, "id"));
            entity.setName(getString(item, "name"));
            entities.put(entity.getId(), entity);
            // A null parentId marks a root and is skipped in the second pass.
            parentIds.put(entity, getString(item, "parentId"));
        }
        // This pass runs only after every entity exists, so a child "b" with parentId "a" that is
        // listed before "a" still gets "a" as its parent.
        for (Map.Entry<EntityTo, String> entry : parentIds.entrySet()) {
            if (entry.getValue() != null) {
                // A parentId that matches no entity sets the parent to null, since get returns
                // null for an unknown key.
                entry.getKey().setParent(entities.get(entry.getValue()));
            }
        }
        return entities;
    }

    /**
     * Picks the model class by type and fills the type-specific members; parse sets id, name and
     * parent afterwards.
     */
    private EntityTo newEntity(EntityTo.Type type, JsonObject item) {
        switch (type) {
            case Project:
                return new ProjectToImpl();
            case Service:
                return new ServiceToImpl();
            case Scenario:
                ScenarioToImpl scenario = new ScenarioToImpl();
                JsonValue requestOrder = item.get("requestOrder");
                // The array check sits in the loop condition, so an absent or non-array
                // "requestOrder" leaves the order empty rather than failing.
                for (int i = 0; JsonUtils.isArray(requestOrder) && i < requestOrder.isArray().size(); i++) {
                    scenario.getRequestOrder().add(JsonUtils.getString(requestOrder.isArray().get(i)));
                }
                return scenario;
            case Request:
                return newRequest(item);
            case Context:
                EnvironmentToImpl environment = new EnvironmentToImpl();
                for (JsonObject variableItem : list(item, "variables")) {
                    EnvironmentVariableTo variable = new EnvironmentVariableToImpl();
                    // Variables are enabled unless the file sets "enabled" to false.
                    variable.setEnabled(getBoolean(variableItem, "enabled", true));
                    variable.setName(getString(variableItem, "name"));
                    variable.setValue(getString(variableItem, "value"));
                    environment.getVariables().add(variable);
                }
                return environment;
            default:
                // ProjectToImpl, ServiceToImpl and ScenarioToImpl pass their type to the
                // constructor, but a plain EntityToImpl only gets its type here.
                EntityToImpl entity = new EntityToImpl();
                entity.setType(type);
                return entity;
        }
    }

    /**
     * Each of method, uri, body and retryConfiguration is optional and is left unset when absent,
     * while headers and assertions are appended to the request's own lists.
     */
    private HttpRequestToImpl newRequest(JsonObject item) {
        HttpRequestToImpl request = new HttpRequestToImpl();
        JsonObject methodItem = getObject(item, "method");
        if (methodItem != null) {
            HttpMethodDefinitionImpl method = new HttpMethodDefinitionImpl();
            method.setName(getString(methodItem, "name"));
            // A method definition is not custom and has no request body unless the file says
            // otherwise.
            method.setCustom(getBoolean(methodItem, "custom", false));
            method.setRequestBody(getBoolean(methodItem, "requestBody", false));
            request.setMethod(method);
        }
        JsonObject uriItem = getObject(item, "uri");
        if (uriItem != null) {
            request.setUri(newUri(uriItem));
        }
        for (JsonObject headerItem : list(item, "headers")) {
            // Headers are enabled unless the file disables them.
            RequestHeaderTo header = new RequestHeaderToImpl(getString(headerItem, "name"), getString(headerItem, "value"));
            header.setEnabled(getBoolean(headerItem, "enabled", true));
            request.getHeaders().add(header);
        }
        JsonObject bodyItem = getObject(item, "body");
        if (bodyItem != null) {
            request.setBody(newBody(bodyItem));
        }
        request.setBodyEvaluationDisabled(getBoolean(item, "bodyEvaluationDisabled", false));
        for (JsonObject assertionItem : list(item, "assertions")) {
            AssertionToImpl assertion = new AssertionToImpl();
            assertion.setEnabled(getBoolean(assertionItem, "enabled", true));
            // Unlike most members, subject and comparison are required: an absent or unknown name
            // makes valueOf throw, which aborts the whole parse.
            assertion.setSubject(AssertionTo.Subject.valueOf(getString(assertionItem, "subject")));
            assertion.setPath(getString(assertionItem, "path"));
            assertion.setComparison(AssertionTo.Comparison.valueOf(getString(assertionItem, "comparison")));
            assertion.setValue(getString(assertionItem, "value"));
            request.getAssertions().add(assertion);
        }
        JsonObject retryItem = getObject(item, "retryConfiguration");
        if (retryItem != null) {
            RetryConfigurationImpl retryConfiguration = new RetryConfigurationImpl();
            // Retry stays disabled unless the file enables it.
            retryConfiguration.setEnabled(getBoolean(retryItem, "enabled", false));
            // The fresh object's own values serve as defaults, so an absent retryCount or
            // intervalInSeconds keeps the minimum it starts with; getInteger truncates a
            // fractional number.
            retryConfiguration.setRetryCount(getInteger(retryItem, "retryCount", retryConfiguration.getRetryCount()));
            retryConfiguration.setIntervalInSeconds(getInteger(retryItem, "intervalInSeconds", retryConfiguration.getIntervalInSeconds()));
            request.setRetryConfiguration(retryConfiguration);
        }
        return request;
    }

    /**
     * A scheme other than http or https, such as an expression, is kept by name to be evaluated.
     */
    private UriToImpl newUri(JsonObject uriItem) {
        UriToImpl uri = new UriToImpl();
        // getObject gives null for an absent scheme and getString accepts a null object, so a URI
        // without a scheme yields a null name instead of an exception.
        String schemeName = getString(getObject(uriItem, "scheme"), "name");
        UriSchemeTo scheme = UriSchemeToImpl.valueOf(schemeName);
        // A name that UriSchemeToImpl.valueOf does not resolve gets a new scheme object built with
        // HTTP/1.1 and false; with no name at all, the scheme is whatever valueOf returned.
        uri.setScheme(scheme != null || schemeName == null ? scheme : new UriSchemeToImpl(schemeName, HttpVersion.V11, false));
        uri.setHost(getString(uriItem, "host"));
        uri.setPath(getString(uriItem, "path"));
        uri.setFragment(getString(uriItem, "fragment"));
        JsonObject queryItem = getObject(uriItem, "query");
        if (queryItem != null) {
            UriQueryToImpl query = new UriQueryToImpl();
            String delimiter = getString(queryItem, "delimiter");
            // Only the first character of the delimiter is kept, so "&;" gives '&'; an empty
            // delimiter string makes charAt throw StringIndexOutOfBoundsException.
            query.setDelimiter(delimiter != null ? delimiter.charAt(0) : UriUtils.DEFAULT_QUERY_PARAMETER_SEPARATOR);
            List<UriQueryParamTo> params = new ArrayList<>();
            for (JsonObject paramItem : list(queryItem, "items")) {
                UriQueryParamToImpl param = new UriQueryParamToImpl();
                param.setEnabled(getBoolean(paramItem, "enabled", true));
                param.setName(getString(paramItem, "name"));
                param.setValue(getString(paramItem, "value"));
                // Parameters are enabled and not encoded unless the file says otherwise.
                param.setEncoded(getBoolean(paramItem, "encoded", false));
                params.add(param);
            }
            query.setItems(params);
            uri.setQuery(query);
        }
        return uri;
    }

    private RequestBodyToImpl newBody(JsonObject bodyItem) {
        RequestBodyToImpl body = new RequestBodyToImpl();
        String bodyType = getString(bodyItem, "bodyType");
        // An absent bodyType leaves the body type null instead of calling valueOf.
        body.setBodyType(bodyType != null ? RequestBodyType.valueOf(bodyType) : null);
        body.setTextBody(getString(bodyItem, "textBody"));
        JsonObject formItem = getObject(bodyItem, "formBody");
        if (formItem != null) {
            FormToImpl form = new FormToImpl();
            for (JsonObject fieldItem : list(formItem, "items")) {
                FormItemTo field = new FormItemToImpl();
                field.setEnabled(getBoolean(fieldItem, "enabled", true));
                field.setName(getString(fieldItem, "name"));
                field.setValue(getString(fieldItem, "value"));
                String type = getString(fieldItem, "type");
                // Form fields without a type become Text fields.
                field.setType(type != null ? FormItemType.valueOf(type) : FormItemType.Text);
                form.getItems().add(field);
            }
            body.setFormBody(form);
        }
        return body;
    }

    /**
     * Accepts a null item, so lookups can be chained through optional objects; an absent member
     * gives null.
     */
    private static JsonObject getObject(JsonObject item, String key) {
        JsonValue value = item != null ? item.get(key) : null;
        return value != null ? value.isObject() : null;
    }

    /**
     * Also accepts a null item, which lets calls like getString(getObject(...), ...) pass through
     * missing levels.
     */
    private static String getString(JsonObject item, String key) {
        return item != null ? JsonUtils.getString(item.get(key)) : null;
    }

    /**
     * The item must not be null here; a member that is absent or not a boolean (isBoolean gives
     * null) yields the default.
     */
    private static boolean getBoolean(JsonObject item, String key, boolean defaultValue) {
        JsonValue value = item.get(key);
        return value != null && value.isBoolean() != null ? value.isBoolean().booleanValue() : defaultValue;
    }

    private static int getInteger(JsonObject item, String key, int defaultValue) {
        JsonValue value = item.get(key);
        // The number is read as a double and narrowed: 2.9 becomes 2, -1.5 becomes -1, and values
        // beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        return value != null && value.isNumber() != null ? (int) value.isNumber().doubleValue() : defaultValue;
    }

    /**
     * The objects of an array member; an absent member gives none.
     */
    private static List<JsonObject> list(JsonObject item, String key) {
        // Always returns a new list, so an absent or non-array member gives an empty list and
        // callers can loop without checks.
        List<JsonObject> elements = new ArrayList<>();
        JsonValue value = item.get(key);
        if (value != null && value.isArray() != null) {
            for (int i = 0; i < value.isArray().size(); i++) {
                elements.add(value.isArray().get(i).isObject());
            }
        }
        return elements;
    }
}
