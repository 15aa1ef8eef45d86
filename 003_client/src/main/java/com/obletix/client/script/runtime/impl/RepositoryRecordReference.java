/*
 * Exposes a repository entity as a ScriptValue. Printing it gives a small JSON object with the
 * entity's name and type. Selecting a path hands that path, the entity and both DAOs to the
 * RepositoryReader, which produces the value asynchronously.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.model.EntityTo;
import com.obletix.client.script.RepositoryReader;
import com.obletix.client.script.runtime.ScriptValue;

public class RepositoryRecordReference implements ScriptValue
{
    private final RepositoryReader repositoryReader;
    private final EntityTo entity;
    private final EnvironmentsDao environmentsDao;
    private final RepositoryDao repositoryDao;

    public RepositoryRecordReference( RepositoryReader repositoryReader, EntityTo entity, EnvironmentsDao environmentsDao, RepositoryDao repositoryDao )
    {

        this.repositoryReader = repositoryReader;
        this.entity = entity;
        this.environmentsDao = environmentsDao;
        this.repositoryDao = repositoryDao;
    }

    /**
     * String.valueOf turns a null name into the text null, and the type is inserted without
     * escaping. Backslashes are doubled before quotes are escaped, so the backslashes added for
     * quotes aren't doubled again. For example, the name a"b becomes "a\"b".
     */
    @Override
    public String toString()
    {
        // A backslash or a quote in the name is escaped, so the result stays valid JSON.
        return "{\"name\":\"" + String.valueOf( entity.getName() ).replace( "\\", "\\\\" ).replace( "\"", "\\\"" )
                + "\",\"type\":\"" + entity.getType() + "\"}";
    }

    @Override
    public Promise<ScriptValue> select( String path )
    {

        return repositoryReader.readFromRepo( path, entity, repositoryDao, environmentsDao );
    }
}
