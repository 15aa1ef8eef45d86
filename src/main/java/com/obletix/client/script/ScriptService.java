package com.obletix.client.script;

import com.obletix.client.async.Promise;
import com.obletix.client.commons.Service;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;

/**
 * Service that expands script expressions into their final string form.
 */
public interface ScriptService extends Service {

    /**
     * Evaluate the exact value of the provided expression
     *
     * @param expression       The exact expression to translate into a value
     * @return The value of the expression
     */
    Promise<String> evaluate(String expression,
                             EnvironmentsDao environmentsDao,
                             RepositoryDao repositoryDao);
}
