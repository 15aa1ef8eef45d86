/*
 * Configures the shared test runner for the Maven goal. The constructor forwards its collaborators
 * to TestRunner and adds two anonymous pieces of its own. The result persister stores nothing and
 * answers with Promises.of(). The request evaluator replaces its query string encoding with
 * form-style UTF-8 encoding through URLEncoder.
 */
package com.obletix.client;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.log.LogService;
import com.obletix.client.net.http.HttpClient;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.RequestExecutionPersister;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.script.ScriptService;
import com.obletix.client.script.impl.ExpressionRequestEvaluator;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.impl.ExecutionStateStore;
import com.obletix.client.tests.impl.TestRunner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The test runner of the Maven goal: query names and values not marked as encoded are URL-encoded
 * in UTF-8, and the task queues log at debug level.
 */
public class MavenTestRunner extends TestRunner {

    MavenTestRunner(HttpClient httpClient, AssertionEngine assertionEngine, ScriptService scriptService,
                    EnvironmentsDao environmentsDao, ExecutionStateStore executionStateStore, LogService logService) {
        // The arguments follow the order of TestRunner's constructor. scriptService is not passed
        // up directly: it reaches only the evaluator below, together with the same
        // environmentsDao.
        super(httpClient,
                new RequestExecutionPersister() {
                    @Override
                    public Promise<Void> persist(HttpRequestTo request, HttpClientResultTo result) {
                        // ApacheHttpClient already hands every result to RepositoryDaoMaven.persistResult
                        return Promises.of();
                    }
                },
                assertionEngine, environmentsDao, executionStateStore, logService, LogService.Severity.Debug,
                new ExpressionRequestEvaluator(environmentsDao, scriptService) {
                    @Override
                    protected String encodeQueryString(String queryString) {
                        try {
                            // URLEncoder applies form encoding, so spaces become plus signs and
                            // reserved characters are percent-escaped, e.g. "a b&c" becomes
                            // "a+b%26c".
                            return URLEncoder.encode(queryString, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // Every Java platform must support UTF-8, so this is not expected to
                            // run; the checked exception is wrapped because the override cannot
                            // declare it.
                            throw new IllegalStateException(e);
                        }
                    }
                });
    }
}
