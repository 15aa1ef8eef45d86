/*
 * Fills a JSON object supplied by the caller with a response's status and body, parsing the body
 * as JSON where it can. asJSON is package-private and is what
 * RequestContainerJsonReference.setResponse reads.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.StringUtils;

public class ResponseJSONReference
{
    public final JsonObject root;
    private final JsonEngine jsonEngine;

    public ResponseJSONReference( JsonObject root, JsonEngine jsonEngine )
    {
        this.root = root;
        this.jsonEngine = jsonEngine;
    }

    JsonValue asJSON()
    {
        return root;
    }

    /**
     * A status object is written only when there is a code or a non-blank message. For example,
     * (200, "") gives {"code":200}, while (null, " ") writes nothing and keeps any earlier status.
     */
    public void setStatus( Integer code, String message )
    {
        if( code != null || !StringUtils.isBlank( message ) )
        {
            JsonObject status = jsonEngine.newJsonObject();

            if( code != null )
            {
                status.put( "code", jsonEngine.newJsonNumber( code.intValue() ) );
            }

            if( !StringUtils.isBlank( message ) )
            {
                status.put( "message", jsonEngine.newJsonString( message ) );
            }

            root.put( "status", status );
        }
    }

    /**
     * A blank body writes nothing, so any earlier "body" entry stays.
     */
    public void setBody( String value )
    {
        if( !StringUtils.isBlank( value ) )
        {
            // Text that fromJson rejects by throwing is stored as a JSON string instead.
            try
            {
                JsonValue json = jsonEngine.fromJson( value );
                root.put( "body", FunctionalUtils.ifNotNull( json, FunctionalUtils.identity(), jsonEngine.newJsonString( value ) ) );
            }
            catch( Throwable e )
            {
                root.put( "body", jsonEngine.newJsonString( value ) );
            }
        }
    }

}
