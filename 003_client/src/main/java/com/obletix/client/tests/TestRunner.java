/*
 * Contract for running one scenario: run returns a stream of per-request TestResult items ending
 * with a TestCaseResult, cancel stops a run, and setRepositoryDao chains.
 */
package com.obletix.client.tests;

import com.obletix.client.async.AsyncStreamWithResult;
import com.obletix.client.async.Promise;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.net.http.HttpClientResultTo;

public interface TestRunner {

    AsyncStreamWithResult<TestResult, TestCaseResult> run(ScenarioTo testCaseTo, Consumer<HttpClientResultTo> onRequestComplete);

    Promise<Void> cancel();

    TestRunner setRepositoryDao(RepositoryDao repositoryDao);

}
