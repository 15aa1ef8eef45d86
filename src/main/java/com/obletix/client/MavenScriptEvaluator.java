/*
 * Extends ScriptEvaluator so that variables from a Properties set take precedence over the base
 * variable lookup. The constructor gives the base class two functions that route last-response
 * lookups and response-body fetches to one RepositoryDaoMaven. getVariable checks the properties
 * first and defers to the base class only when they have no usable value.
 */
package com.obletix.client;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.platform.Base64;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.platform.RandomValueGenerator;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.ScriptEvaluator;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.StringUtils;

import java.util.Properties;

public class MavenScriptEvaluator extends ScriptEvaluator {

  private final JsonEngine jsonEngine;
  private final Properties variables;

  MavenScriptEvaluator(Base64 base64, CryptoApi crypto, JsonEngine jsonEngine,
                       RandomValueGenerator randomValueGenerator, BlobReader blobReader,
                       Properties variables, final RepositoryDaoMaven repositoryDao,
                       LogService logService) {
    // Both functions capture repositoryDao, so results stored in that instance through
    // persistResult are what scripts see as last responses.
    super(
        base64, crypto, jsonEngine, randomValueGenerator, blobReader, logService,
        new Function<String, Promise<HttpResponseTo>>() {
          @Override
          public Promise<HttpResponseTo> apply(String argument) {
            return repositoryDao.findLastResponse(argument);
          }
        },
        new Function<ResponseBodyTo, Promise<ResponseBodyTo>>() {
          @Override
          public Promise<ResponseBodyTo> apply(ResponseBodyTo object) {
            return repositoryDao.fetchResponseBody(object);
          }
        });
    this.jsonEngine = jsonEngine;
    this.variables = variables;
  }

  @Override
  public Promise<ScriptValue> getVariable(String variableName, EnvironmentsDao environmentsDao,
                                          RepositoryDao repositoryDao) {
    // A blank name resolves to an empty promise without consulting the properties or the base
    // class.
    if (StringUtils.isBlank(variableName)) {
      return Promises.of();
    }
    // variables may be null. getProperty returns null for a key whose value is not a String even
    // though containsKey is true, so that case falls through to the base lookup.
    if (variables != null && variables.containsKey(variableName)) {
      String value = variables.getProperty(variableName);
      if (value != null) {
        // Property values are always wrapped as script strings: a property "42" reaches the script
        // as the string "42".
        return Promises.<ScriptValue>of(new ScriptStringValue(value, jsonEngine));
      }
    }
    return super.getVariable(variableName, environmentsDao, repositoryDao);
  }
}
