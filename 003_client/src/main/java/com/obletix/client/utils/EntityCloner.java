package com.obletix.client.utils;

import com.obletix.client.function.Function;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.net.http.request.HttpRequestTo;

import java.util.HashMap;
import java.util.Map;

/**
 * Cloning strategy for entities; the shared instance is set through the static field
 * ENTITY_CLONER.
 */
public abstract class EntityCloner {
    public static EntityCloner ENTITY_CLONER;

    /**
     * @param entity          the entity to clone
     * @param cloneDictionary the clones already made, keyed by entity id
     * @return the clone
     */
    public abstract <T extends EntityTo> T clone(T entity, Map<String, EntityTo> cloneDictionary);

    /**
     * @param request the request to clone for draft
     * @return the clone
     */
    public abstract HttpRequestTo cloneForDraft(HttpRequestTo request);

    /**
     * @param entity the entity to clone
     * @param <T>    the type of the entity
     * @return the cloned entity
     */
    @Deprecated
    public abstract <T extends EntityTo> T cloneKeepParentsAsIs(T entity);

    public EntityTreeNode cloneEntityTreeNode(EntityTreeNode nodeToClone) {
        // Each tree clone starts with a new dictionary, so clones are shared only within this one
        // tree.
        return cloneEntityTreeNode(nodeToClone, new HashMap<String, EntityTo>());
    }

    private EntityTreeNode cloneEntityTreeNode(final EntityTreeNode nodeToClone, final Map<String, EntityTo> cloneDictionary) {
        final EntityTo clone = clone(nodeToClone.entity, cloneDictionary);
        // The clone is recorded before its children are cloned, so they can find it by id through
        // the dictionary.
        cloneDictionary.put(clone.getId(), clone);

        EntityTreeNode clonedTreeNode = new EntityTreeNode(clone, nodeToClone.updateType);
        // Children are cloned depth first and keep their original order.
        clonedTreeNode.addChildren(Sequence.of(nodeToClone.children).map(new Function<EntityTreeNode, EntityTreeNode>() {
            @Override
            public EntityTreeNode apply(EntityTreeNode nodeToClone) {
                return cloneEntityTreeNode(nodeToClone, cloneDictionary);
            }
        }).toList());
        return clonedTreeNode;
    }
}
