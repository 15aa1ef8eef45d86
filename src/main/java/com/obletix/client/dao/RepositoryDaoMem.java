/*
 * Keeps entities in memory keyed by id and answers the RepositoryDao queries from those maps,
 * wrapping each result in a promise. Parent relations are resolved by comparing parent ids through
 * isChildOf, which both find and filter use. readEntityTree builds a tree by calling filter once
 * per node through the RepositoryDao interface. HTTP results are stored per request id, so
 * findLastResponse returns the response from the latest persistResult for that id.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryDaoMem implements RepositoryDao {

    /**
     * Keyed by entity id; persisting another entity with the same id replaces the earlier one.
     */
    private final Map<String, EntityTo> entitiesById = new HashMap<>();
    /**
     * Despite the name, keys are request ids taken from result.getRequest().getId() in
     * persistResult.
     */
    private final Map<String, HttpClientResultTo> lastResponseByEntityId = new HashMap<>();

    public void persist(EntityTo entity) {
        Objects.requireNonNull(entity);
        if (StringUtils.isBlank(entity.getId())) {
            throw new IllegalArgumentException("ID of the entity should not be blank");
        }
        entitiesById.put(entity.getId(), entity);
    }

    public Promise<EntityTo> read(String id) {
        return Promises.when(entitiesById.get(id));
    }

    public Promise<EntityTreeNode> readEntityTree(String entityId) {
        // The root holds the entity of that id; a null or unknown id gives a root with no entity,
        // so the first filter call looks up entities whose parent is null, i.e. top-level ones.
        EntityTreeNode root = new EntityTreeNode(entitiesById.get(entityId), null);
        return recursiveGatherChildren(this, root);
    }

    /**
     * Each node's children are listed by filter with a null type, so every type counts. Each child
     * node is appended to node.children before its own subtree is gathered, and Promises.all waits
     * for every subtree. Example: root A with children B and C, where B has child D, gives
     * A.children = [B, C] and B.children = [D].
     */
    private static Promise<EntityTreeNode> recursiveGatherChildren(RepositoryDao repositoryDao, final EntityTreeNode node) {
        return repositoryDao.filter(null, node.entity).flatMap(new Function<List<EntityTo>, Promise<List<EntityTreeNode>>>() {
            @Override
            public Promise<List<EntityTreeNode>> apply(List<EntityTo> children) {
                List<Promise<EntityTreeNode>> promises = new ArrayList<>();
                for (EntityTo child : children) {
                    EntityTreeNode childNode = new EntityTreeNode(child, null);
                    // Sibling order follows filter's result, which comes from HashMap iteration
                    // and so is not insertion order.
                    node.children.add(childNode);
                    promises.add(recursiveGatherChildren(repositoryDao, childNode));
                }
                return Promises.all(promises);
            }
        }).map(new Function<List<EntityTreeNode>, EntityTreeNode>() {
            @Override
            public EntityTreeNode apply(List<EntityTreeNode> whatever) {
                // The gathered list is discarded because the children were already attached to
                // node in place.
                return node;
            }
        });
    }

    public Promise<EntityTo> find(final String name, final EntityTo parent) {
        // A blank name skips the scan and returns Promises.of().
        if (StringUtils.isBlank(name)) {
            return Promises.of();
        }
        // Both name and parent must match. When several entities match, which one is first depends
        // on HashMap iteration order.
        EntityTo match = Sequence.of(entitiesById.values())
                .filter(new Predicate<EntityTo>() {
                    @Override
                    public boolean test(EntityTo entityTo) {
                        return Objects.equals(entityTo.getName(), name);
                    }
                })
                .filter(isChildOf(parent))
                .first().orElse(null);
        return Promises.when(match);
    }

    @Override
    public Promise<List<EntityTo>> filter(final EntityTo.Type type, EntityTo parent) {

        List<EntityTo> entities = Sequence.of(entitiesById.values())
                .filter(isChildOf(parent))
                .filter(new Predicate<EntityTo>() {
                    @Override
                    public boolean test(EntityTo entityTo) {
                        // A null type places no restriction on type.
                        return type == null || entityTo.getType() == type;
                    }
                })
                .toList();
        return Promises.when(entities);
    }

    /**
     * A predicate that accept an entity if it has the given parent.
     *
     * @param parent parent
     * @return predicate
     */
    private Predicate<EntityTo> isChildOf(final EntityTo parent) {
        return new Predicate<EntityTo>() {
            @Override
            public boolean test(EntityTo entityTo) {
                // Parents are compared by id, not by reference, so a different instance with the
                // same id still matches. A null parent matches only top-level entities, never all
                // entities.
                return (parent == null && entityTo.getParent() == null)
                        || (parent != null && entityTo.getParent() != null
                        && Objects.equals(entityTo.getParent().getId(), parent.getId()));
            }
        };
    }

    public Promise<ResponseBodyTo> fetchResponseBody(ResponseBodyTo responseBody) {
        return Promises.when(responseBody);
    }

    public Promise<HttpResponseTo> findLastResponse(String requestId) {
        Objects.requireNonNull(requestId);
        // An unknown request id gives Promises.of(), while a null id fails at requireNonNull.
        if (lastResponseByEntityId.containsKey(requestId)) {
            return Promises.when(lastResponseByEntityId.get(requestId).getResponse());
        }
        return Promises.of();
    }

    public void persistResult(HttpClientResultTo result) {
        // A later result for the same request id replaces the earlier one.
        this.lastResponseByEntityId.put(result.getRequest().getId(), result);
    }
}
