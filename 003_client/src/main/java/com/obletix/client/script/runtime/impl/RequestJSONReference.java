/*
 * Builds a JSON view of an HTTP request with method, headers, uri, query and body entries.
 * Instances come only from the static create, which is asynchronous because a text body is first
 * expanded by the ScriptEvaluator using the environment and repository DAOs. create fills the
 * method, then the headers, then the URI, which also fills the query. It then waits for setBody
 * and resolves with the same instance.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.net.NamedValuedEntity;
import com.obletix.client.net.http.HeaderUtils;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.uri.UriQueryParamTo;
import com.obletix.client.net.uri.UriQueryTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.json.JsonObject;
import com.obletix.client.platform.json.JsonValue;
import com.obletix.client.script.ScriptEvaluator;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class RequestJSONReference
{
    private final JsonObject root;
    private final JsonEngine jsonEngine;
    private final ScriptEvaluator scriptEvaluator;
    private final EnvironmentsDao environmentsDao;
    private final RepositoryDao repositoryDao;

    /**
     * The constructor always starts from a new, empty root object.
     */
    private RequestJSONReference(JsonEngine jsonEngine, ScriptEvaluator scriptEvaluator,
                                 EnvironmentsDao environmentsDao, RepositoryDao repositoryDao) {
        this.root = jsonEngine.newJsonObject();
        this.jsonEngine = jsonEngine;
        this.scriptEvaluator = scriptEvaluator;
        this.environmentsDao = environmentsDao;
        this.repositoryDao = repositoryDao;
    }

    /**
     * A null method still writes the key, as an explicit null, rather than leaving it out.
     */
    public void setMethod( HttpMethodDefinition method )
    {
        if( method != null )
        {
            root.put( "method", jsonEngine.newJsonString( method.getName() ) );
        }
        else
        {
            root.put( "method", null );
        }
    }

    /**
     * The query is always an object; it is empty when there is no query or it has no items.
     */
    public void setQuery( UriQueryTo uriQuery )
    {
        if( uriQuery == null || Objects.isNullOrEmpty( uriQuery.getItems() ) )
        {
            root.put( "query", jsonEngine.newJsonObject() );
        }
        else
        {
            // The identity function only widens UriQueryParamTo to NamedValuedEntity, because a
            // list of the subtype can't be passed where a list of the supertype is expected.
            // Repeated parameter names become arrays.
            final JsonObject queryObject = JsonReferenceUtils.buildJsonObjectForNamedValuedEntity( jsonEngine, Sequence.of( uriQuery.getItems() ).map( new Function<UriQueryParamTo, NamedValuedEntity>()
            {
                @Override
                public NamedValuedEntity apply( UriQueryParamTo queryParameter )
                {
                    return queryParameter;
                }
            } ).toList() );

            root.put( "query", queryObject );
        }
    }

    public JsonValue asJSON()
    {
        return root;
    }

    /**
     * A null URI stores a null "uri" entry and doesn't call setQuery. When create is given no URI,
     * the "query" key is therefore never written.
     */
    public void setUri( UriTo uri )
    {
        if( uri == null )
        {
            root.put( "uri", null );
        }
        else
        {
            // The printed URI includes the scheme, and the query entry is rebuilt from the URI's
            // own query object.
            root.put( "uri", jsonEngine.newJsonString( UriUtils.printUri( uri, UriUtils.SchemePrintOption.PRINT_SCHEME ) ) );
            setQuery( uri.getQuery() );
        }
    }

    /**
     * Only a Text body with non-blank text writes anything. A null body, a null body type, any
     * other type, or blank text leaves "body" unset, and the method returns Promises.of().
     */
    public Promise<Void> setBody( final RequestBodyTo body )
    {
        if( body != null && body.getBodyType() != null )
        {
            switch( body.getBodyType() )
            {
                case Text:
                    if( !StringUtils.isBlank( body.getTextBody() ) )
                    {
                        // The evaluated text is parsed as JSON if possible. For example, an
                        // evaluated {"a":1} is stored as an object, while plain text that doesn't
                        // parse is kept as a string.
                        return scriptEvaluator.evaluate( body.getTextBody(),
                                environmentsDao, repositoryDao ).doOnResolve( new Consumer<String>()
                        {
                            @Override
                            public void consume( String parsedValue )
                            {
                                JsonValue json = null;

                                // Parse errors are swallowed, so a throw and a null result both
                                // lead to the string fallback below.
                                try
                                {
                                    json = jsonEngine.fromJson( parsedValue );
                                }
                                catch( Throwable e )
                                {
                                }

                                if( json != null )
                                {
                                    root.put( "body", json );
                                }
                                else
                                {
                                    // The fallback stores the evaluated text as a string.
                                    root.put( "body", jsonEngine.newJsonString( parsedValue ) );
                                }
                            }
                        } ).castToVoidPromise();
                    }
                    break;
            }
        }

        return Promises.of();
    }

    public static Promise<RequestJSONReference> create( final JsonEngine jsonEngine, ScriptEvaluator scriptEvaluator,
                                                        EnvironmentsDao environmentsDao, RepositoryDao repositoryDao,
                                                        HttpMethodDefinition method, List<RequestHeaderTo> headers, UriTo uri, RequestBodyTo body )
    {

        final RequestJSONReference requestJSONReference = new RequestJSONReference( jsonEngine, scriptEvaluator, environmentsDao, repositoryDao );

        requestJSONReference.setMethod( method );
        // Headers have no setter, so create writes them directly after converting them to message
        // headers; a null or empty list yields an empty object.
        requestJSONReference.root.put( "headers", JsonReferenceUtils.getHeaders( jsonEngine, HeaderUtils.toMessageHeaderTo( headers ) ) );
        requestJSONReference.setUri( uri );

        // map replaces the Void completion of setBody with this instance, so the reference
        // resolves only once any body evaluation has finished.
        return requestJSONReference.setBody( body ).map( new Function<Void, RequestJSONReference>()
        {
            @Override
            public RequestJSONReference apply( Void whatever )
            {
                return requestJSONReference;
            }
        } );

    }
}
