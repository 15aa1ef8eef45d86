/*
 * Stores repository entities in memory keyed by id, plus the last HTTP result recorded for each
 * request id. Parent-child links are not indexed. Children are found by scanning every entity and
 * comparing its parent's id, and filterSync, find, findSync and the tree builders all rely on
 * this. The promise-returning methods wrap the synchronous ones.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.impl.EntityToImpl;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.RepositoryUtils;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryDaoMaven implements RepositoryDao {

  private final Map<String, EntityTo> entitiesById;
  /**
   * Keyed by the id of each result's request; persistResult replaces any earlier result for the
   * same request.
   */
  private final Map<String, HttpClientResultTo> lastResponseByEntityId;

  public RepositoryDaoMaven() {
    entitiesById = new HashMap<String, EntityTo>();
    lastResponseByEntityId = new HashMap<String, HttpClientResultTo>();
  }

  public void persist(EntityTo entity) {
    Objects.requireNonNull(entity);
    // The id is the map key, so a blank id is refused, and an entity whose id is already stored
    // replaces the stored one.
    if (StringUtils.isBlank(entity.getId())) {
      throw new IllegalArgumentException("ID of the entity should not be blank");
    }
    entitiesById.put(entity.getId(), entity);
  }

  public Promise<EntityTo> read(String id) {
    return Promises.of(readSync(id));
  }

  public EntityTo readSync(String id) {
    return entitiesById.get(id);
  }

  public Promise<EntityTreeNode> readEntityTree(String entityId) {
    return Promises.of(readEntityTreeSync(entityId));
  }

  public EntityTreeNode readEntityTreeSync(String entityId) {
    // A null id builds the tree from a fresh root entity with no id, which isChildOf treats as
    // root, so its children are the entities without a parent. An unknown id gives a null parent,
    // which is also treated as root.
    EntityTo parent = (entityId == null) ? getRootEntity() : readSync(entityId);
    return recursiveGatherChildren(this, new EntityTreeNode(parent, null));
  }

  public EntityTreeNode readEntityTreeWithParentsSync(String entityId) {
    return RepositoryUtils.getImportableEntityTreeNodeByCompletingParents(readEntityTreeSync(entityId));
  }

  private static EntityTreeNode recursiveGatherChildren(RepositoryDao repositoryDao,
                                                        EntityTreeNode node) {
    // Each node rescans all entities, so building a tree costs the number of entities times the
    // number of nodes in comparisons, and the recursion is as deep as the tree.
    List<EntityTo> children = repositoryDao.filterSync(null, node.entity);
    for (EntityTo child : children) {
      EntityTreeNode childNode = new EntityTreeNode(child, null);
      node.children.add(childNode);
      recursiveGatherChildren(repositoryDao, childNode);
    }
    return node;
  }

  public Promise<EntityTo> find(final String name, final EntityTo parent) {
    if (StringUtils.isBlank(name)) {
      return Promises.of();
    }
    // Matches by name across all entities, then keeps those under the given parent. With several
    // matches, the first in HashMap iteration order is returned.
    EntityTo match = Sequence.of(entitiesById.values()).filter(new Predicate<EntityTo>() {
      @Override
      public boolean test(EntityTo entityTo) {
        return Objects.equals(entityTo.getName(), name);
      }
    }).filter(isChildOf(parent)).first().orElse(null);
    return Promises.of(match);
  }

  public EntityTo findSync(final String name, String parentId) {
    if (StringUtils.isBlank(name)) {
      return null;
    }
    // Unlike find, this narrows to the parent's children by parent id first; a null parentId
    // searches the top-level entities.
    List<EntityTo> parentsChildren = getChildrenSync(parentId);
    return Sequence.of(parentsChildren).filter(new Predicate<EntityTo>() {
      @Override
      public boolean test(EntityTo entityTo) {
        return Objects.equals(entityTo.getName(), name);
      }
    }).first().orElse(null);
  }

  public List<EntityTo> getChildrenSync(String parentId) {
    return filterSync(null, parentId);
  }

  public Promise<List<EntityTo>> filter(final EntityTo.Type type, final EntityTo parent) {
    return Promises.of(filterSync(type, parent));
  }

  @Override
  public List<EntityTo> filterSync(final EntityTo.Type type, EntityTo parent) {
    return Sequence.of(entitiesById.values()).filter(isChildOf(parent))
                   .filter(new Predicate<EntityTo>() {
                     @Override
                     public boolean test(EntityTo entityTo) {
                       return ((type == null) || (entityTo.getType() == type));
                     }
                   }).toList();
  }

  public List<EntityTo> filterSync(final EntityTo.Type type, String parentId) {
    return Sequence.of(entitiesById.values()).filter(isChildOf(parentId))
                   .filter(new Predicate<EntityTo>() {
                     @Override
                     public boolean test(EntityTo entityTo) {
                       return ((type == null) || (entityTo.getType() == type));
                     }
                   }).toList();
  }

  private Predicate<EntityTo> isChildOf(final EntityTo parent) {
    // A null parent, or a parent with a null id, counts as root and matches only entities whose
    // parent is null. The String overload treats only a null parentId as root.
    final boolean isParentRoot = (parent == null) || (parent.getId() == null);
    return new Predicate<EntityTo>() {
      @Override
      public boolean test(EntityTo entity) {
        return (isParentRoot && (entity.getParent() == null))
               || (!isParentRoot && (entity.getParent() != null) && Objects.equals(
            entity.getParent().getId(), parent.getId()));
      }
    };
  }

  private Predicate<EntityTo> isChildOf(final String parentId) {
    return new Predicate<EntityTo>() {
      @Override
      public boolean test(EntityTo entity) {
        return (parentId == null && entity.getParent() == null)
               || (parentId != null && entity.getParent() != null && Objects.equals(
            entity.getParent().getId(), parentId));
      }
    };
  }

  public Promise<ResponseBodyTo> fetchResponseBody(ResponseBodyTo responseBody) {
    // Returns the given body as it is.
    return Promises.when(responseBody);
  }

  public Promise<HttpResponseTo> findLastResponse(String requestId) {
    // A null request id throws; an id with no recorded result yields an empty promise.
    Objects.requireNonNull(requestId);
    if (lastResponseByEntityId.containsKey(requestId))
      return Promises.of(lastResponseByEntityId.get(requestId).getResponse());
    return Promises.of();
  }

  public void persistResult(HttpClientResultTo result) {
    // result and its request must be non-null, or this throws a NullPointerException.
    lastResponseByEntityId.put(result.getRequest().getId(), result);
  }

  private EntityTo getRootEntity() {
    // Creates a new entity on each call, typed LocalDriveRoot, with no id or parent set here.
    EntityToImpl rootEntity = new EntityToImpl();
    rootEntity.setType(EntityTo.Type.LocalDriveRoot);
    return rootEntity;
  }
}
