package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.model.ImportPolicy;
import com.obletix.client.model.context.ContextConfigTo;
import com.obletix.client.model.context.ContextTo;
import com.obletix.client.utils.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contexts DAO
 */
public interface ContextsDao {

    Promise<List<ContextTo>> list();
    Promise<ContextTo> findByName(String name);

    Promise<ContextTo> read(String id);

    Promise<ContextTo> readSelected();

    /**
     * Returns the stored context, which callers should use in place of the argument.
     */
    Promise<ContextTo> persist(ContextTo variable);

    Promise<Void> delete(ContextTo variable);

    @Deprecated
    Promise<ContextConfigTo> readConfig();

    @Deprecated
    Promise<Void> patchSelected(String id);

    /**
     * The selected names may be null; how the policy resolves name clashes lives in the
     * implementation.
     */
    Promise<List<ContextTo>> importContexts(ImportPolicy policy, Map<String, ContextTo> contexts, @Nullable Set<String> selectedContextNames);

    Promise<Integer> count();
}
