/*
 * Resolves a named variable asynchronously from environment and repository DAOs, and finds script
 * methods by name.
 */
package com.obletix.client.script.runtime;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;

public interface ScriptRuntime {

  Promise<ScriptValue> getVariable(
      String variableName, EnvironmentsDao environmentsDao, RepositoryDao repositoryDao);

  ScriptMethod getMethod(String name);
}
