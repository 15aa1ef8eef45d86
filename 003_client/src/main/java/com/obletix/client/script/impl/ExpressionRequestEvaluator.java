/*
 * Builds an effective HTTP request by cloning the given request and handing the clone to a
 * RequestProcessor. That processor evaluates each expression through the script service, using the
 * environments DAO held here and the repository DAO passed by the caller. Each call creates a
 * fresh processor bound to that repository DAO. Subclasses only decide how query-string text is
 * encoded.
 */
package com.obletix.client.script.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.script.ScriptService;
import com.obletix.client.utils.EntityCloner;

import java.util.Collections;

public abstract class ExpressionRequestEvaluator {

  private final EnvironmentsDao environmentsDao;

  private final ScriptService scriptService;

  public ExpressionRequestEvaluator(EnvironmentsDao environmentsDao,
      ScriptService scriptService) {
    this.environmentsDao = environmentsDao;
    this.scriptService = scriptService;
  }

  protected abstract String encodeQueryString(String expression);

  public Promise<EffectiveHttpRequestTo> effective(HttpRequestTo request,
      RepositoryDao repositoryDao) {
    // A null request returns Promises.of() at once, with no cloning and no evaluation.
    if (request == null) {
      return Promises.of();
    }

    // The processor rewrites the request it receives in place, so working on a clone leaves the
    // caller's request with its unevaluated expressions.
    HttpRequestTo clone =
        EntityCloner.ENTITY_CLONER.clone(request, Collections.emptyMap());
    RequestProcessor requestEvaluator =
        getRequestEvaluator(repositoryDao);
    return requestEvaluator
        .process(clone);
  }

  public Promise<Boolean> isDynamic(EntityTo entity,
      RepositoryDao repositoryDao) {
    RequestProcessor evaluator =
        getRequestEvaluator(repositoryDao);
    return evaluator.isDynamic(entity);
  }

  private RequestProcessor getRequestEvaluator(
      final RepositoryDao repositoryDao) {
    // The anonymous processor forwards encoding to this subclass and evaluation to the script
    // service.
    return new RequestProcessor() {
      @Override
      protected String encodeQueryString(String expression) {
        return ExpressionRequestEvaluator.this.encodeQueryString(expression);
      }

      @Override
      protected Promise<String> process(String expression) {
        return ExpressionRequestEvaluator.this.scriptService.evaluate(
            expression, ExpressionRequestEvaluator.this.environmentsDao,
            repositoryDao);
      }
    };
  }

}
