/*
 * Deep-copies an entity tree: cloneEntityTreeNode clones the node's entity with the abstract
 * clone, keeps its update type and rebuilds every child by recursing, so recursion depth follows
 * tree depth. ENTITY_CLONER is null until assigned.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Function;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;

public abstract class EntityCloner {
  public abstract <T extends EntityTo> T clone(T entity);
  public EntityTreeNode cloneEntityTreeNode(EntityTreeNode nodeToClone) {
    final EntityTreeNode clonedTreeNode = new EntityTreeNode(this.clone(nodeToClone.entity), nodeToClone.updateType);
    clonedTreeNode.addChildren(Sequence.of(nodeToClone.children).map(new Function<EntityTreeNode, EntityTreeNode>() {
      @Override public EntityTreeNode apply(EntityTreeNode childNode) {
        return cloneEntityTreeNode(childNode);
      }
    }).toList());
    return clonedTreeNode;
  }

  public static EntityCloner ENTITY_CLONER;
}
