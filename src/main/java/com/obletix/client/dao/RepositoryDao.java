package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;

import java.util.List;

public interface RepositoryDao {
    /**
     * Prefix for database names; callers can prepend it to tell shared databases apart.
     */
    String SHARED_DB_PREFIX = "shared_";

    /**
     * Returns the request or folder result.
     * @param id the id
     * @return the result
     *
     * @deprecated Use {@link #readSync(String)}
     */
    @Deprecated
    Promise<EntityTo> read(String id);

    /**
     * Returns the request or folder result.
     * @param id the id
     * @return the result
     */
    EntityTo readSync(String id);

    /**
     * @param id the id
     * @return Returns the special tree entity representing entities by parent-child relationships.
     *
     * @deprecated Use {@link #readEntityTreeSync(String)}
     * Parent (or the one with id null) is the root of the workspace.
     */
    @Deprecated
    Promise<EntityTreeNode> readEntityTree(String id);

    /**
     * Returns the special tree entity representing entities by parent-child relationships.
     * Parent (or the one with id null) is the root of the workspace.
     * @param id the id
     * @return the result
     */
    EntityTreeNode readEntityTreeSync(String id);

    /**
     * Call readEntityTreeSync, then apply the result on parents
     * @param parentId the parent id
     * @return the result
     */
    EntityTreeNode readEntityTreeWithParentsSync(String parentId);

    /**
     * Returns the request or folder result.
     * @param name the name
     * @param parent the parent
     * @return the result
     *
     * @deprecated Use {@link #findSync(String, String)}
     */
    @Deprecated
    Promise<EntityTo> find(String name, EntityTo parent);

    /**
     * Returns the request or folder result.
     * @param name the name
     * @param parent the parent
     * @return the result
     */
    EntityTo findSync(String name, String parent);

    /**
     * Returns the entities matching with given parent.
     * @param type the type
     * @param parent the parent
     * @return the result
     *
     * @deprecated Use {@link #filterSync(EntityTo.Type, String)}
     */
    @Deprecated
    Promise<List<EntityTo>> filter(EntityTo.Type type, EntityTo parent);

    /**
     * Returns the entities matching with given parent.
     * @param type the type
     * @param parent the parent
     * @return the result
     */
    List<EntityTo> filterSync(EntityTo.Type type, EntityTo parent);

    /**
     * Returns the entities matching with given parent.
     * @param type the type
     * @param parentId the parent
     * @return the result
     */
    List<EntityTo> filterSync(EntityTo.Type type, String parentId);

    /**
     * Direct children of the given entity only; readEntityTreeSync gives the full subtree.
     */
    List<EntityTo> getChildrenSync(String entityId);
}
