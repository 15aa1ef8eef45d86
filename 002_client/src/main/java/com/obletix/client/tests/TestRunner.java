/*
 * Contract for running a Testable: run returns an async stream of TestResult items whose result is
 * a TestCaseResult, and setRepositoryDao returns the runner so calls can chain.
 */
package com.obletix.client.tests;

import com.obletix.client.async.AsyncStreamWithResult;
import com.obletix.client.async.Promise;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.net.http.HttpClientResultTo;

public interface TestRunner {

    AsyncStreamWithResult<TestResult, TestCaseResult> run(Testable testCase,
            Consumer<HttpClientResultTo> transient_ResponseConsumer);

    Promise<Void> cancel();

    TestRunner setRepositoryDao(RepositoryDao repositoryDao);
}
