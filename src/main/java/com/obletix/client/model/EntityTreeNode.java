/*
 * Mutable tree that pairs each entity with its child nodes plus an update type and an update
 * status, used to compare, sort and traverse entity hierarchies. Traversal is built on walk and
 * reduce, which visit a node before its children, depth first, in list order; flattening,
 * recursive update-type changes and searches all follow that pre-order. find insists on a unique
 * match across the whole subtree, whereas searchRecursively returns the first match and stops.
 * Children sit in a public list that callers may edit directly.
 */
package com.obletix.client.model;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.model.impl.EntityToImpl;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.utils.ComparatorUtils;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.ListUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntityTreeNode {
    public final EntityTo entity;
    public final List<EntityTreeNode> children = new ArrayList<>();
    /**
     * The entity constructors set this to None, but the deprecated no-argument constructor leaves
     * it null.
     */
    public UpdateType updateType;
    /**
     * Every constructor leaves this null, and nodes with a null status are skipped when
     * UpdateStatus indexes a tree.
     */
    public UpdateStatus updateStatus;

    /**
     * Never use this constructor in production
     */
    @Deprecated
    public EntityTreeNode() {
        entity = new EntityToImpl();
    }

    public EntityTreeNode(EntityTo entity) {
        this.entity = entity;
        updateType = UpdateType.None;
    }

    public EntityTreeNode(EntityTo entity, UpdateType updateType, EntityTreeNode... children) {
        this(entity);
        this.updateType = updateType;

        for (EntityTreeNode child : children) {
            addChild(child);
        }
    }

    public EntityTreeNode setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
        return this;
    }

    public EntityTreeNode setUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
        return this;
    }

    public EntityTreeNode addChild(EntityTreeNode child) {
        children.add(child);
        return this;
    }

    public EntityTreeNode addChildren(Collection<EntityTreeNode> children) {
        this.children.addAll(children);
        return this;
    }

    @Override
    public String toString() {
        return "ProjectTreeNode{" +
                "entity=" + entity +
                ", children=" + children +
                ", updateType=" + updateType +
                '}';
    }

    /**
     * Searches direct children only and returns the first whose entity name equals the argument,
     * throwing IllegalArgumentException when none does; retrieveChildById does the same by id.
     */
    EntityTreeNode retrieveChildByName(String entityName) {
        for (EntityTreeNode child : children) {
            if (entityName.equals(child.entity.getName())) {
                return child;
            }
        }
        throw new IllegalArgumentException("Child named '" + entityName + "' not found.");
    }

    EntityTreeNode retrieveChildById(String id) {
        for (EntityTreeNode child : children) {
            if (id.equals(child.entity.getId())) {
                return child;
            }
        }
        throw new IllegalArgumentException("Child with id '" + id + "' not found.");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityTreeNode that = (EntityTreeNode) o;

        // updateStatus plays no part in equality or the hash, so two trees that differ only in
        // status are equal.
        return entity.equals(that.entity)
                && children.equals(that.children)
                && updateType == that.updateType;

    }

    @Override
    public int hashCode() {
        int result = entity.hashCode();
        result = 31 * result + children.hashCode();
        result = 31 * result + (updateType != null ? updateType.hashCode() : 0);
        return result;
    }

    public List<EntityTo> flattenEntitiesRecursively() {
        return reduce(new Function<EntityTreeNode, Maybe<EntityTo>>() {
            @Override
            public Maybe<EntityTo> apply(EntityTreeNode node) {
                return Maybe.of(node.entity);
            }
        });
    }

    /**
     * Unlike flattenEntitiesRecursively, this excludes this node's own entity and returns only the
     * descendants' entities, in pre-order.
     */
    public List<EntityTo> retrieveAllChildrenRecursively() {
        return Sequence.of(children).flatMap(new Function<EntityTreeNode, Iterable<EntityTo>>() {
            @Override
            public Iterable<EntityTo> apply(EntityTreeNode input) {
                return input.flattenEntitiesRecursively();
            }
        }).toList();
    }

    /**
     * Collects every matching node in the subtree, this one included, then returns empty for none,
     * the node for exactly one, and throws IllegalArgumentException for two or more. Each child
     * runs the same check, so a duplicate deep in the tree throws from the nested call before this
     * level counts. Null children are skipped here.
     */
    public Maybe<EntityTreeNode> find(Function<EntityTreeNode, Boolean> filter) {

        final List<EntityTreeNode> candidates = new ArrayList<>();
        if (filter.apply(this)) {
            candidates.add(this);
        }

        Sequence.of(children).omitNulls()
                .each(new BiConsumer<EntityTreeNode, Integer>() {
                    @Override
                    public void consume(EntityTreeNode child, Integer input) {
                        child.find(filter).ifPresent(new Consumer<EntityTreeNode>() {
                            @Override
                            public void consume(EntityTreeNode foundCandidate) {
                                candidates.add(foundCandidate);
                            }
                        });
                    }
                });

        if (candidates.isEmpty()) {
            return Maybe.empty();
        } else if (candidates.size() == 1) {
            return Maybe.of(ListUtils.first(candidates));
        } else {
            throw new IllegalArgumentException("Cannot find a node corresponding to the search.");
        }
    }

    public EntityTreeNode walk(Consumer<EntityTreeNode> visitor) {
        visitor.consume(this);
        Sequence.of(children).each(new BiConsumer<EntityTreeNode, Integer>() {
            @Override
            public void consume(EntityTreeNode child, Integer input) {
                child.walk(visitor);
            }
        });

        return this;
    }

    public EntityTreeNode recursiveSetUpdateType(final UpdateType newUpdateType) {
        walk(new Consumer<EntityTreeNode>() {
            @Override
            public void consume(EntityTreeNode node) {
                node.setUpdateType(newUpdateType);
            }
        });
        return this;
    }

    /**
     * The reducer runs on each node in pre-order; empty results are dropped and present values
     * appended, so the list order mirrors the traversal.
     */
    public <T> List<T> reduce(Function<EntityTreeNode, Maybe<T>> reducer) {
        final List<T> result = new ArrayList<>();

        reducer.apply(this).ifPresent(new Consumer<T>() {
            @Override
            public void consume(T value) {
                result.add(value);
            }
        });

        Sequence.of(children).each(new BiConsumer<EntityTreeNode, Integer>() {
            @Override
            public void consume(EntityTreeNode child, Integer input) {
                result.addAll(child.reduce(reducer));
            }
        });

        return result;
    }

    /**
     * The matcher receives this node's entity first and the searched entity second; the first
     * match in pre-order wins and later branches are not visited.
     */
    public Maybe<EntityTreeNode> searchRecursively(EntityTo another, BiFunction<EntityTo, EntityTo, Boolean> matcher) {

        if (matcher.apply(entity, another)) {
            return Maybe.of(this);
        }

        if (children.isEmpty()) {
            return Maybe.empty();
        }

        for (EntityTreeNode child : children) {
            Maybe<EntityTreeNode> match = child.searchRecursively(another, matcher);
            if (match.isPresent()) {
                return match;
            }
        }

        return Maybe.empty();
    }

    public void recursiveSortChildren() {
        // A node with no entity or no children is left as is, and nothing below it is visited.
        if(entity == null || Objects.isNullOrEmpty(children)){
            return;
        }

        // Children of a scenario node are ordered by ComparatorUtils.sortAsScenarioRequests, keyed
        // by each child's entity name; every other node uses
        // EntityUtils.ENTITY_TREE_NODE_COMPARATOR.
        if(entity instanceof ScenarioTo) {
            ComparatorUtils.sortAsScenarioRequests(children, (ScenarioTo) entity, new Function<EntityTreeNode, String>() {
                @Override
                public String apply(EntityTreeNode treeNode) {
                    return treeNode.entity.getName();
                }
            });
        } else {
            Collections.sort(children, EntityUtils.ENTITY_TREE_NODE_COMPARATOR);
        }

        // Each node's children are sorted before recursing into them, so every level of the
        // subtree ends up ordered.
        for (EntityTreeNode child : children) {
            child.recursiveSortChildren();
        }
    }

    //region Tree node sorters

    public void sortChildrenById() {
        // Sorts only direct children by plain String comparison of ids, so "10" comes before "9";
        // a null id raises NullPointerException.
        Collections.sort(children, new Comparator<EntityTreeNode>() {
            @Override
            public int compare(EntityTreeNode node1, EntityTreeNode node2) {
                return node1.entity.getId().compareTo(node2.entity.getId());
            }
        });
    }
    //endregion

}
