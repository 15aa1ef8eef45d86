package com.obletix.client.script;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.model.EntityTo;
import com.obletix.client.script.runtime.ScriptValue;

/**
 * Resolves a variable name to a value held in the repository rather than in the selected
 * environment.
 */
public interface RepositoryReader {

    /**
     * Get the Script value corresponding to the provided variable name
     *
     * @param variableName     Name of the variable to translate as {@link ScriptValue}
     * @param requestingEntity Entity that is requesting this conversion
     * @return The name as a {@link ScriptValue}  or null to use default value
     */
    Promise<ScriptValue> readFromRepo(String variableName, EntityTo requestingEntity, RepositoryDao repositoryDao, EnvironmentsDao environmentsDao);
}
