/*
 * Presents one repository entity to scripts as a ScriptValue. select does no lookup of its own: it
 * hands the path, the entity and both DAOs to the RepositoryReader and returns that reader's
 * promise. toString gives a small JSON-shaped summary of the entity instead.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.model.EntityTo;
import com.obletix.client.script.RepositoryReader;
import com.obletix.client.script.runtime.ScriptValue;

public class RepositoryRecordReference implements ScriptValue {

  final RepositoryReader repositoryReader;
  final EntityTo entity;
  final RepositoryDao repositoryDao;
  private final EnvironmentsDao environmentsDao;

  /**
   * All four collaborators are stored as given, and none is checked for null here.
   */
  public RepositoryRecordReference(
      RepositoryReader repositoryReader,
      EntityTo entity,
      EnvironmentsDao environmentsDao,
      RepositoryDao repositoryDao) {
    this.repositoryReader = repositoryReader;
    this.entity = entity;
    this.environmentsDao = environmentsDao;
    this.repositoryDao = repositoryDao;
  }

  @Override
  public String toString() {
    // A JSON-shaped summary that holds only the entity's name, with a backslash or a quote
    // escaped, and type.
    return "{\"name\":\""+String.valueOf(entity.getName()).replace("\\", "\\\\").replace("\"", "\\\"")
        +"\",\"type\":\""+entity.getType()+"\"}";
  }

  @Override
  public Promise<ScriptValue> select(String path) {
    // Note the argument order: repositoryDao comes before environmentsDao here, which is the
    // reverse of the constructor.
    return repositoryReader.readFromRepo(path, entity,
                                         repositoryDao,
                                         environmentsDao);
  }
}
