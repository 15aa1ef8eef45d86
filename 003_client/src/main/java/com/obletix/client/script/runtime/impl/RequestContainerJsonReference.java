/*
 * Writes name, request and response entries into a JSON object supplied by the caller. Request and
 * response come from the other references' asJSON, and a null argument stores an explicit null
 * entry. asJSON returns that same object, not a new one.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;

public class RequestContainerJsonReference
{
    private final JsonObject root;
    private final JsonEngine jsonEngine;

    public RequestContainerJsonReference( JsonObject root, JsonEngine jsonEngine )
    {
        this.root = root;
        this.jsonEngine = jsonEngine;
    }

    public void setName( String value )
    {
        root.put( "name", jsonEngine.newJsonString( value ) );
    }

    public void setRequest( RequestJSONReference value )
    {
        root.put( "request", value == null ? null : value.asJSON() );
    }

    public void setResponse( ResponseJSONReference value )
    {
        root.put( "response", value == null ? null : value.asJSON() );
    }

    public JsonValue asJSON()
    {
        return root;
    }
}
