/*
 * Turns lists of named values, such as headers and query parameters, into a JSON object keyed by
 * lowercased name. A name seen once maps to a string. A repeated name collects its values into an
 * array in input order.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.function.Function;
import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.NamedValuedEntity;
import com.obletix.client.platform.json.JsonArray;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class JsonReferenceUtils {

    /**
     * Null entries, blank names and null values are skipped. Tracing Accept=a, accept=b, ACCEPT=c:
     * the first stores "a", the second turns it into ["a","b"], and the third is appended at index
     * 2, giving ["a","b","c"].
     */
    static JsonObject buildJsonObjectForNamedValuedEntity(JsonEngine jsonEngine, List<NamedValuedEntity> namedValuedEntities) {
        JsonObject jsonObject = jsonEngine.newJsonObject();

        for (NamedValuedEntity namedValuedEntity : namedValuedEntities) {

            if (namedValuedEntity == null || StringUtils.isBlank(namedValuedEntity.getName()) || namedValuedEntity.getValue() == null) {
                continue;
            }

            // Names are lowercased so that lookups are case insensitive.
            final JsonValue jsonValue = jsonObject.get(namedValuedEntity.getName().toLowerCase());

            if (jsonValue == null) {
                jsonObject.put(namedValuedEntity.getName().toLowerCase(), jsonEngine.newJsonString(namedValuedEntity.getValue()));
            } else {

                if (jsonValue.isArray() != null) {
                    // Setting at index size() appends the value to the end of the existing array.
                    jsonValue.isArray().set(jsonValue.isArray().size(), jsonEngine.newJsonString(namedValuedEntity.getValue()));
                } else if (jsonValue.isString() != null) {
                    final JsonArray jsonArray = jsonEngine.newJsonArray();
                    jsonArray.set(0, jsonValue);
                    jsonArray.set(1, jsonEngine.newJsonString(namedValuedEntity.getValue()));
                    jsonObject.put(namedValuedEntity.getName().toLowerCase(), jsonArray);
                }
            }
        }

        return jsonObject;
    }

    /**
     * Null or empty headers give an empty object; the identity function only widens
     * MessageHeaderTo to NamedValuedEntity.
     */
    public static JsonObject getHeaders(JsonEngine jsonEngine, List<MessageHeaderTo> headers) {

        if (Objects.isNullOrEmpty(headers)) {
            return jsonEngine.newJsonObject();
        }

        return buildJsonObjectForNamedValuedEntity(jsonEngine, Sequence.of(headers).map(new Function<MessageHeaderTo, NamedValuedEntity>() {
            @Override
            public NamedValuedEntity apply(MessageHeaderTo header) {
                return header;
            }
        }).toList());
    }

}
