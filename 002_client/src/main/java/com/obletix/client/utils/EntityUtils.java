/*
 * Helpers over the entity tree that walk parent links: finding the root or an ancestor of a given
 * type, building a parent chain of tree nodes, dotted names and visitors. They also locate
 * requests in a scenario's request order and order entities by type, then name. The rest decide a
 * form's encoding and load a scenario's requests from the repository, sorted by that order.
 */
package com.obletix.client.utils;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.html.form.FormTo;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.UpdateType;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.model.environment.EnvironmentVariableTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EntityUtils {
  /**
   * For a non-null entity the loop returns from inside once it reaches an entity without a parent,
   * so the empty result is reached only for a null argument.
   */
  public static Maybe<EntityTo> getRootEntity(EntityTo entity) {
    EntityTo result = entity;
    while (result != null) {
      if (result.getParent() == null) {
        return Maybe.of(result);
      }
      result = result.getParent();
    }
    return Maybe.ofNullable(null);
  }

  /**
   * The entity itself is tested first, so it is returned when it already has the requested type;
   * otherwise the nearest ancestor of that type wins.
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

  public static EntityTreeNode recursiveFindParents(EntityTo parent) {
    return recursiveFindParents(null, parent);
  }

  /**
   * Each step wraps the chain built so far as the only child of a new node for the current entity,
   * then moves one parent up. The entity itself and all its ancestors therefore appear, root on
   * top; e.g. C under B under A yields node A, with child B, with child C. A null entity returns
   * the prepared node unchanged, which is null from the one-argument form.
   */
  public static EntityTreeNode recursiveFindParents(EntityTreeNode preparedTreeNode, final EntityTo parent) {
    if (parent == null) {
      return preparedTreeNode;
    }
    final EntityTreeNode wrappedTreeNode = new EntityTreeNode(parent, UpdateType.None);
    wrappedTreeNode.addChild(preparedTreeNode);

    return EntityUtils.recursiveFindParents(wrappedTreeNode, parent.getParent());
  }

  /**
   * Matches by name only; the environment must be non-null.
   */
  private static boolean contains(EnvironmentTo environment, final String variableName) {
    return Sequence.of(environment.getVariables())
        .some(new Predicate<EnvironmentVariableTo>() {
          @Override public boolean test(EnvironmentVariableTo environmentVariable) {
            return Objects.equals(variableName, environmentVariable.getName());
          }
        });
  }

  public static boolean addEnvironmentVariable(EnvironmentTo environment, EnvironmentVariableTo variable) {
    List<EnvironmentVariableTo> variables = environment.getVariables();
    // The new list is stored on the environment before the contains check, which reads the
    // variables from the environment again.
    if (variables == null) {
      variables = new ArrayList<>();
      environment.setVariables(variables);
    }
    // A variable whose name is already present is not added, and false is returned with the list
    // unchanged.
    if (EntityUtils.contains(environment, variable.getName())) {
      return false;
    }
    variables.add(variable);
    return true;
  }

  /**
   * This function takes a request entity and returns the index of this request inside the given scenario, starting at 0
   *
   * @param scenarioTo the scenario containing the request
   * @param request the request to search
   * @return the index of the request, -1 if it can't be found
   */
  public static int indexOf(ScenarioTo scenarioTo, EntityTo request) {
    // Lookup is by name, so two requests with the same name get the same index.
    return request == null ? -1 : indexOf(scenarioTo, request.getName());
  }

  /**
   * This function takes a request name and returns the index of this request inside the given scenario, starting at 0
   *
   * @param scenarioTo the scenario containing the request
   * @param requestName the name of the request
   * @return the index of the request, -1 if it can't be found
   */
  public static int indexOf(ScenarioTo scenarioTo, String requestName) {

    // The scenario must be non-null.
    return scenarioTo.getRequestOrder() == null ? -1 : scenarioTo.getRequestOrder().indexOf(requestName);
  }

  public static final Comparator<EntityTo> ENTITY_COMPARATOR = new Comparator<EntityTo>() {
    @Override
    public int compare(EntityTo entity1, EntityTo entity2) {

      // The type comparator's result is negated, which reverses its order. Entities of equal type
      // fall back to String.compareTo on their names, which is case-sensitive, so names must then
      // be non-null.
      int typeComparison = -EntityTo.Type.getEntityTypeComparator().compare(entity1.getType(), entity2.getType());
      return typeComparison == 0 ? entity1.getName().compareTo(entity2.getName()) : typeComparison;
    }
  };

  public static final Comparator<EntityTreeNode> ENTITY_TREE_NODE_COMPARATOR = new Comparator<EntityTreeNode>() {
    @Override
    public int compare(EntityTreeNode entityTreeNode1, EntityTreeNode entityTreeNode2) {
      // Nodes are compared only by their entities, so children and update types play no part.
      return EntityUtils.ENTITY_COMPARATOR.compare(entityTreeNode1.entity, entityTreeNode2.entity);
    }
  };

  public static boolean equalById(EntityTo entity1, EntityTo entity2) {
    // Two nulls count as equal and one null as unequal; otherwise only the ids are compared.
    if (entity1 == null) return entity2 == null;
    if (entity2 == null) return false;
    return Objects.equals(entity1.getId(), entity2.getId());
  }

  public static boolean isEnabled(AssertionTo assertion) {
    // A null flag counts as enabled, and the Boolean is unboxed only when it is non-null.
    return assertion.isEnabled() == null || assertion.isEnabled();
  }

  public static boolean isEnabled(AssertionResultTo assertionResult) {
    return assertionResult.isEnabled() == null || assertionResult.isEnabled();
  }

  /**
   * Generate a name for path/request that contains ".", such as a.b.c
   * @param entity as input
   * @return a name for path/request
   */
  public static String generateDottedName(@NotNull final EntityTo entity) {
    // Names are prepended one ancestor at a time, so the root ends up first; e.g. c under b under
    // a gives a.b.c. A null name shows up as the text null.
    StringBuilder dottedName = new StringBuilder();
    String name = entity.getName();
    dottedName.append(name);
    EntityTo parent = entity.getParent();
    while (parent != null) {
      dottedName.insert(0, ".");
      dottedName.insert(0, parent.getName());
      parent = parent.getParent();
    }

    return dottedName.toString();
  }

  public static boolean isScenario(EntityTo entityTo) {
    return entityTo instanceof ScenarioTo;
  }

  public static void walkParents(EntityTo entityTo, Consumer<EntityTo> parentVisitor) {
    walkParents(entityTo, parentVisitor, false);
  }

  public static void walkEntityAndParents(EntityTo entityTo, Consumer<EntityTo> visitor) {
    walkParents(entityTo, visitor, true);
  }

  /**
   * Ancestors are visited nearest first, optionally preceded by the entity itself; a null entity
   * visits nothing.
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


  public static String detectEncoding(FormTo formTo) {
    // An explicit encoding wins after trimming, even when trimming leaves an empty string; only a
    // null encoding falls back to inspecting the items.
    return formTo.getEncoding() != null ? formTo.getEncoding().trim() : detectEncoding(formTo.getItems());
  }

  public static String detectEncoding(List<FormItemTo> items) {
    boolean multiparts = Sequence.of(items).some(new Predicate<FormItemTo>() {
      @Override
      public boolean test(FormItemTo formItemTo) {
        return FormItemType.File == formItemTo.getType();
      }
    });

    // A single item of File type is enough to choose multipart/form-data.
    return multiparts ? "multipart/form-data" : "application/x-www-form-urlencoded";
  }

  public static Promise<List<HttpRequestTo>> getHttpRequests(RepositoryDao repositoryDao, final ScenarioTo scenarioTo) {
    // Each entity is cast to HttpRequestTo, so a non-request entity in the result would fail with
    // a ClassCastException inside the mapping. The list is then sorted by the scenario's request
    // order, or kept in repository order when the scenario is null.
    return repositoryDao.filter(EntityTo.Type.Request, scenarioTo).map(new Function<List<EntityTo>, List<HttpRequestTo>>() {
      @Override
      public List<HttpRequestTo> apply(List<EntityTo> input) {
        List<HttpRequestTo> requests = Sequence.of(input).map(new Function<EntityTo, HttpRequestTo>() {
          @Override
          public HttpRequestTo apply(EntityTo request) {
            return (HttpRequestTo) request;
          }
        }).toList();
        ComparatorUtils.sortHttpRequests(scenarioTo, requests);
        return requests;
      }
    });
  }
}
