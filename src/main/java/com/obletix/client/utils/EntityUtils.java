package com.obletix.client.utils;

import com.obletix.client.function.Consumer;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.UpdateType;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.model.environment.EnvironmentVariableTo;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EntityUtils {

    /**
     * Walks up from the entity itself, so an entity of the requested type is its own match;
     * returns empty when neither it nor any ancestor has that type.
     */
    public static Maybe<EntityTo> getParent(EntityTo entity, EntityTo.Type type) {
        EntityTo result = entity;
        while (result != null) {
            if (result.getType() == type) {
                return Maybe.of(result);
            }
            result = result.getParent();
        }
        return Maybe.ofNullable(null);
    }

    /**
     * Recursively expands an EntityTo and all its parents to create an EntityTreeNode tree.
     * All parents of the entity will be expanded out to an EntityTreeNode.
     *
     * @param parent   entity to be transformed in an EntityTreeNode, together with its parents
     * @return a nested recreation of entity in EntityTreeNode form
     */
    public static EntityTreeNode recursiveFindParents(EntityTo parent) {
        return recursiveFindParents(null, parent);
    }

    /**
     * Builds the tree inside out: each call wraps the node built so far in a node for the next
     * parent, so the root ends up outermost. With a null entity the prepared node is returned
     * unchanged.
     */
    public static EntityTreeNode recursiveFindParents(EntityTreeNode preparedTreeNode, EntityTo parent) {
        if (parent == null) {
            return preparedTreeNode;
        }
        EntityTreeNode wrappedTreeNode = new EntityTreeNode(parent, UpdateType.None);
        // On the first call the prepared node is null, so the innermost wrapper receives a null
        // child.
        wrappedTreeNode.addChild(preparedTreeNode);
        return recursiveFindParents(wrappedTreeNode, parent.getParent());

    }

    private static boolean contains(EnvironmentTo environment, final String variableName) {
        return Sequence.of(environment.getVariables()).some(new Predicate<EnvironmentVariableTo>() {
            @Override
            public boolean test(EnvironmentVariableTo environmentVariable) {
                return Objects.equals(variableName, environmentVariable.getName());
            }
        });
    }

    /**
     * Returns false and leaves the list unchanged when a variable with the same name already
     * exists; names are compared null-safely, so two unnamed variables count as duplicates.
     */
    public static boolean addEnvironmentVariable(EnvironmentTo environment, EnvironmentVariableTo variable) {
        List<EnvironmentVariableTo> variables = environment.getVariables();
        // A missing list is created and stored on the environment before the duplicate check, so
        // the environment ends up with a list even when nothing is added.
        if (variables == null) {
            variables = new ArrayList<>();
            environment.setVariables(variables);
        }
        if (contains(environment, variable.getName())) {
            return false;
        }
        variables.add(variable);
        return true;
    }

    /**
     * Lookup is by request name, not id; a null request or a scenario without a request order
     * gives -1.
     */
    public static int indexOf(ScenarioTo scenarioTo, EntityTo request) {
        return request == null ? -1 : indexOf(scenarioTo, request.getName());
    }

    public static int indexOf(ScenarioTo scenarioTo, String requestName) {
        return scenarioTo.getRequestOrder() == null ? -1 : scenarioTo.getRequestOrder().indexOf(requestName);
    }


    /**
     * Comparator for {@link EntityTo} in the workspace.
     * Sorts by entity type in reverse type order, then alphabetically by name
     */
    public static final Comparator<EntityTo> ENTITY_COMPARATOR = new Comparator<EntityTo>() {
        @Override
        public int compare(EntityTo entity1, EntityTo entity2) {
            // Negated to reverse the type order; names only break ties within one type and must
            // not be null.
            int typeComparison = -EntityTo.Type.getEntityTypeComparator().compare(entity1.getType(), entity2.getType());
            return typeComparison == 0 ? entity1.getName().compareTo(entity2.getName()) : typeComparison;
        }
    };

    public static final Comparator<EntityTreeNode> ENTITY_TREE_NODE_COMPARATOR = new Comparator<EntityTreeNode>() {
        @Override
        public int compare(EntityTreeNode entityTreeNode1, EntityTreeNode entityTreeNode2) {
            return ENTITY_COMPARATOR.compare(entityTreeNode1.entity, entityTreeNode2.entity);
        }
    };

    /**
     * Two nulls count as equal; otherwise both ids are compared null-safely, so two entities
     * without ids are equal.
     */
    public static boolean equalById(EntityTo entity1, EntityTo entity2) {
        if (entity1 == null) {
            return entity2 == null;
        }
        if (entity2 == null) {
            return false;
        }
        return Objects.equals(entity1.getId(), entity2.getId());
    }

    /**
     * An unset enabled flag counts as enabled.
     */
    public static boolean isEnabled(AssertionTo assertion) {
        return assertion.isEnabled() == null || assertion.isEnabled();
    }

    public static boolean isEnabled(AssertionResultTo assertionResult) {
        return assertionResult.isEnabled() == null || assertionResult.isEnabled();
    }

    /**
     * Joins the names from the root down, e.g. a request "r" in folder "f" under project "p" gives
     * "p.f.r".
     */
    public static String generateDottedName(@NotNull EntityTo entity) {
        StringBuilder dottedName = new StringBuilder();
        dottedName.append(entity.getName());
        EntityTo parent = entity.getParent();
        while (parent != null) {
            // Prepending while walking upward keeps the root name first.
            dottedName.insert(0, ".");
            dottedName.insert(0, parent.getName());
            parent = parent.getParent();
        }
        return dottedName.toString();
    }

    public static boolean isScenario(EntityTo entityTo) {
        return entityTo instanceof ScenarioTo;
    }

    /**
     * Runs the given {@code parentVisitor} for each parent of {@code entityTo}
     */
    public static void walkParents(EntityTo entityTo, Consumer<EntityTo> parentVisitor) {
        walkParents(entityTo, parentVisitor, false);
    }

    /**
     * That method runs {@code visitor} first on the {@code entityTo} itself, then
     * on each of the parents.
     */
    public static void walkEntityThenParents(EntityTo entityTo, Consumer<EntityTo> visitor) {
        walkParents(entityTo, visitor, true);
    }

    /**
     * That method runs {@code visitor} on each of the parents, and optionally on the {@code entityTo} itself first.
     */
    private static void walkParents(EntityTo entityTo, Consumer<EntityTo> visitor, boolean visitCurrentEntity) {
        if (entityTo == null) {
            return;
        }

        if (visitCurrentEntity) {
            visitor.consume(entityTo);
        }
        EntityTo parent = entityTo.getParent();
        while (parent != null) {
            visitor.consume(parent);
            parent = parent.getParent();
        }
    }

    /**
     * Returns all the ancestors of the {@code entity} parameter
     */
    public static ArrayList<EntityTo> getAncestors(EntityTo entity) {
        ArrayList<EntityTo> ancestors = new ArrayList<>();
        EntityTo parent = entity.getParent();
        while (parent != null) {
            ancestors.add(parent);
            parent = parent.getParent();
        }
        return ancestors;
    }

}
