/*
 * Asynchronous store of environments, where every operation returns a Promise. It covers lookups
 * by id or by name, the selected environment, bulk import under an ImportPolicy, and a count.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.model.ImportPolicy;
import com.obletix.client.model.environment.EnvironmentConfigTo;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.utils.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Environments DAO
 */
public interface EnvironmentsDao {

    Promise<List<EnvironmentTo>> list();
    /**
     * Looks an environment up by its name, while read looks one up by its id.
     */
    Promise<EnvironmentTo> findByName(String name);

    Promise<EnvironmentTo> read(String id);

    Promise<EnvironmentTo> readSelected();

    /**
     * Returns the stored environment, which callers should use in place of the argument.
     */
    Promise<EnvironmentTo> persist(EnvironmentTo environment);

    Promise<Void> delete(EnvironmentTo environment);

    @Deprecated
    Promise<EnvironmentConfigTo> readConfig();

    @Deprecated
    Promise<Void> patchSelected(String name);

    /**
     * The environments arrive in a map keyed by string, and the selected names may be null, as the
     * annotation allows.
     */
    Promise<List<EnvironmentTo>> importEnvironments(ImportPolicy policy, Map<String, EnvironmentTo> environments, @Nullable Set<String> selectedEnvironmentNames);

    Promise<Integer> count();
}
