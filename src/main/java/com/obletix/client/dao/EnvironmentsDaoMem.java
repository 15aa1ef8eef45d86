/*
 * Keeps environments in memory keyed by name, with the selected environment's name held in one
 * config object that readConfig returns on every call. persist, delete and findByName work by
 * name, while read searches by id. importEnvironments merges a supplied name-to-environment map
 * into the store according to an ImportPolicy; doImport carries out each merge by reusing read and
 * persist.
 */
package com.obletix.client.dao;

import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.function.Function;
import com.obletix.client.model.ImportPolicy;
import com.obletix.client.model.environment.EnvironmentConfigTo;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.platform.UUIDGenerator;
import com.obletix.client.utils.ListBuilder;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnvironmentsDaoMem implements EnvironmentsDao {

  /**
   * Keyed by environment name, so two environments with the same name cannot coexist; a later put
   * replaces the earlier one.
   */
  private final Map<String, EnvironmentTo> environments;
  /**
   * Holds only the selected name; patchSelected writes it and readSelected reads it back. The name
   * is not checked against the environments map.
   */
  private final EnvironmentConfigTo config = new EnvironmentConfigTo() {
    private String selectedName;

    @Override
    public String getSelectedName() {
      return selectedName;
    }

    @Override
    public void setSelectedName(String selectedName) {
      this.selectedName = selectedName;
    }
  };

  public EnvironmentsDaoMem() {
    environments = new HashMap<String, EnvironmentTo>();
  }

  public Promise<List<EnvironmentTo>> list() {
    return Promises.of(ListBuilder.<EnvironmentTo>builder().addAll(environments.values()).build());
  }

  public Promise<EnvironmentTo> findByName(String name) {
    if (!StringUtils.isBlank(name)) {
      return Promises.of(environments.get(name));
    }
    return Promises.of();
  }

  @Override
  public Promise<EnvironmentTo> readSelected() {
    return readConfig().flatMap(new Function<EnvironmentConfigTo, Promise<EnvironmentTo>>() {
      @Override
      public Promise<EnvironmentTo> apply(EnvironmentConfigTo config) {
        // A null or blank selected name, or a name with no stored environment, yields a promise
        // with no environment.
        if (config != null && !StringUtils.isBlank(config.getSelectedName())) {
          return findByName(config.getSelectedName());
        }
        return Promises.of();
      }
    });
  }

  @Override
  public Promise<EnvironmentTo> persist(EnvironmentTo environment) {
    if (environment != null) {
      // A new environment, one with a blank id, whose name is already stored is not saved, and the
      // stored one is returned instead; otherwise it gets a fresh UUID. An environment that
      // already has an id is always put under its name, replacing whatever was stored there.
      if (StringUtils.isBlank(environment.getId())) {
        if (environments.containsKey(environment.getName())) {
          return Promises.of(environments.get(environment.getName()));
        }
        environment.setId(UUIDGenerator.uuid());
      }
      environments.put(environment.getName(), environment);
    }
    return Promises.of(environment);
  }

  public Promise<Void> delete(EnvironmentTo environment) {
    if (environment != null) {
      // Removal is by name only, so the stored environment with that name goes regardless of its
      // id.
      environments.remove(environment.getName());
    }
    return Promises.of();
  }

  public Promise<EnvironmentConfigTo> readConfig() {
    return Promises.of(config);
  }

  @Override
  public Promise<Void> patchSelected(String name) {
    config.setSelectedName(name);
    return Promises.of();
  }

  public Promise<EnvironmentTo> read(String id) {
    if (!StringUtils.isBlank(id)) {
      // Linear scan over all values, because the map is keyed by name, not by id.
      for (EnvironmentTo environment : environments.values()) {
        if (id.equals(environment.getId())) {
          return Promises.of(environment);
        }
      }
    }
    return Promises.of();
  }

  public Promise<List<EnvironmentTo>> importEnvironments(ImportPolicy importPolicy, Map<String,
      EnvironmentTo> environments, Set<String> importedEnvironmentNames) {
    if (Objects.isNullOrEmpty(importedEnvironmentNames)) {
      return Promises.of();
    }
    List<Promise<EnvironmentTo>> promises = new ArrayList<Promise<EnvironmentTo>>();
    for (String environmentName : importedEnvironmentNames) {
      // This looks up the environments parameter, which shadows the field; requested names missing
      // from it are skipped.
      if (environments.containsKey(environmentName)) {
        promises.add(doImport(importPolicy, environments.get(environmentName)));
      }
    }
    // An empty or null set of names returns early above; otherwise there is one import promise per
    // name found, combined with Promises.all.
    return Promises.all(promises);
  }

  public Promise<Integer> count() {
    return Promises.when(environments.size());
  }

  private Promise<EnvironmentTo> doImport(final ImportPolicy importPolicy,
                                          final EnvironmentTo environment) {
    final DeferredImpl<EnvironmentTo> deferred = new DeferredImpl<EnvironmentTo>();
    // A null policy imports nothing and resolves immediately.
    if (importPolicy == null) {
      deferred.resolve();
    } else {
      switch (importPolicy) {
        case Preserve:
        case Update:
          // Preserve and Update import only environments carrying an id, matched against the store
          // by id; an imported environment with a blank id is skipped.
          if (!StringUtils.isBlank(environment.getId())) {
            read(environment.getId()).then(new PromiseHandler<EnvironmentTo>() {
              @Override
              public Object on(EnvironmentTo entity) {
                // No stored entity has this id, so the imported one is persisted, still subject to
                // persist's rule for duplicate names.
                if (entity == null) {
                  return persist(environment).then(new PromiseHandler<EnvironmentTo>() {
                    @Override
                    public Object on(EnvironmentTo param) {
                      deferred.resolve();
                      return null;
                    }
                  }).onError(deferred.rejector());
                } else if (ImportPolicy.Update.equals(importPolicy)
                    && environment.getLastModified() != null) {
                  // Update replaces the stored entity only when the imported lastModified parses
                  // as later than the stored one, for example one minute later. Equal or earlier
                  // times, Preserve with an existing entity, and a null imported lastModified
                  // leave the store unchanged. Any parse failure rejects the deferred.
                  try {
                    Date lastModified = ISO8601Utils.parse(entity.getLastModified(), new ParsePosition(
                        0));
                    Date importedLastModified = ISO8601Utils.parse(environment.getLastModified(),
                        new ParsePosition(0));
                    if (importedLastModified.after(lastModified)) {
                      persist(environment).then(new PromiseHandler<EnvironmentTo>() {
                        @Override
                        public Object on(EnvironmentTo param) {
                          deferred.resolve();
                          return null;
                        }
                      }).onError(deferred.rejector());
                    } else {
                      deferred.resolve();
                    }
                  } catch (Exception e) {
                    deferred.reject(e);
                  }
                } else {
                  deferred.resolve();
                }
                return null;
              }
            });
          } else {
            deferred.resolve();
          }
          break;
        case Overwrite:
          // Overwrite persists unconditionally and returns persist's promise, which carries the
          // environment, whereas the other branches resolve the deferred with no value.
          return persist(environment);
      }
    }
    return deferred.promise();
  }
}
