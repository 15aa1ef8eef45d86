/*
 * Builds one import tree from a list of root entity names. Each name is looked up in the
 * repository, and for each persisted match the full tree is read by that entity's id. Once every
 * lookup has settled, the subtrees are attached as children of a new node that wraps the given
 * entity. The lookups run as separate promises, and the combined result is produced by mapping
 * over Promises.all.
 */
package com.obletix.client.utils;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Function;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.UpdateType;

import java.util.List;

public class RepositoryUtils {

    public static Promise<EntityTreeNode> readEntityTree(
            final RepositoryDao repositoryDao,
            EntityTo wrapperEntity,
            final List<String> rootEntityNames) {
        // Created before any lookup starts and captured by the final callback, which fills it only
        // after all promises finish.
        final EntityTreeNode entityTreeNode =
                new EntityTreeNode(wrapperEntity, UpdateType.Import);
        final List<Promise<EntityTreeNode>> promises =
                Sequence.of(rootEntityNames)
                        .map(new Function<String, Promise<EntityTreeNode>>() {
                            public Promise<EntityTreeNode> apply(final String name) {
                                Promise<EntityTo> entityPromise = repositoryDao.find(name, null);
                                return entityPromise.flatMap(new Function<EntityTo,
                                        Promise<EntityTreeNode>>() {
                                    public Promise<EntityTreeNode> apply(EntityTo persistedRootEntity) {
                                        // A tree read happens only for a found entity, keyed by
                                        // its id.
                                        return (persistedRootEntity == null) ? null :
                                                repositoryDao.readEntityTree(persistedRootEntity.getId());
                                    }
                                });
                            }
                        })
                        .toList();

        // Names without a persisted entity yield null children, which are skipped
        return Promises.all(promises).map(new Function<List<EntityTreeNode>, EntityTreeNode>() {
            public EntityTreeNode apply(List<EntityTreeNode> children) {
                // Children are added in the order of the list from Promises.all, and the index
                // argument is ignored.
                Sequence.of(children).omitNulls().each(new BiConsumer<EntityTreeNode, Integer>() {
                    public void consume(EntityTreeNode child, Integer second) {
                        entityTreeNode.addChild(child);
                    }
                });
                // The caller gets the node created above, now holding the attached subtrees.
                return entityTreeNode;
            }
        });
    }
}
