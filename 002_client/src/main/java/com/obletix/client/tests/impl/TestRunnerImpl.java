/*
 * Runs a single HTTP request, or a whole scenario of requests, as tests and reports each request's
 * result through a stream that ends with the scenario's result. Each public run method builds a
 * TestCaseResult holding one InProgress TestResult per request and stores a new
 * TestCaseResultStream in the shared stream field. It then chains the private run over the
 * requests, so each request starts only after the previous one has settled. The private run
 * evaluates the request's expressions, sends it and calls the history callback. It then sets the
 * result from the enabled assertions or, when there are none, from the status code. Closing the
 * stream stops later requests and settles every pending result; a failure, an error, the end of
 * the chain or cancel can each close it.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.async.AsyncStreamWithResult;
import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.async.impl.WritableStreamWithResult;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.net.http.HttpClient;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.HttpStatusCodeRange;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.script.ScriptService;
import com.obletix.client.script.impl.ExpressionRequestEvaluator;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.TestCaseResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.TestRunner;
import com.obletix.client.tests.Testable;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionTo;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TestRunnerImpl implements TestRunner {

    /**
     * Only assertion results in one of these states are merged into the request's state in
     * evaluateAssertions; an assertion in any other state leaves it unchanged.
     */
    private static final List<AssertionResultTo.State> assertionStatesThatAlterRequestState = Arrays.asList(
            AssertionResultTo.State.Error,
            AssertionResultTo.State.Failure,
            AssertionResultTo.State.Ok
    );

    private final HttpClient httpClient;
    private final ExpressionRequestEvaluator requestEvaluator;
    private final AssertionEngine assertionEngine;
    private final HistoryCallback callback;
    private final EnvironmentsDao environmentsDao;
    /**
     * Not final because setRepositoryDao can swap it; requests evaluated after the swap use the
     * new repository.
     */
    private RepositoryDao repositoryDao;
    /**
     * Stream of the most recent run; each run replaces it, and cancel and every closed check in
     * the callbacks read this field.
     */
    private TestCaseResultStream stream;

    protected TestRunnerImpl(HttpClient httpClient,
                             final AssertionEngine assertionEngine,
                             final ScriptService scriptService,
                             HistoryCallback callback,
                             EnvironmentsDao environmentsDao,
                             RepositoryDao repositoryDao,
                             final Function<String, String> queryParameterEncoder) {
        this.httpClient = httpClient;
        this.assertionEngine = assertionEngine;
        this.callback = callback;
        this.environmentsDao = environmentsDao;
        this.repositoryDao = repositoryDao;
        // Subclasses the evaluator only to route query string encoding through the supplied
        // encoder function.
        requestEvaluator = new ExpressionRequestEvaluator(environmentsDao, scriptService) {
            @Override
            protected String encodeQueryString(String query) {
                return queryParameterEncoder.apply(query);
            }
        };
    }

    @Override
    public AsyncStreamWithResult<TestResult, TestCaseResult> run(Testable testable, final Consumer<HttpClientResultTo> onRequestComplete) {
        if (testable instanceof HttpRequestTo) {
            return run((HttpRequestTo) testable, onRequestComplete);
        } else {
            return run((ScenarioTo) testable, onRequestComplete);
        }
    }

    /**
     * Wraps one request in a one-entry scenario result named by the request's dotted name, so a
     * single request is reported through the same stream shape as a scenario.
     */
    public AsyncStreamWithResult<TestResult, TestCaseResult> run(HttpRequestTo requestTo, final Consumer<HttpClientResultTo> onRequestComplete) {
        final TestResult testResult;
        final TestCaseResult scenarioResult = new TestCaseResultImpl()
                .setName(EntityUtils.generateDottedName(requestTo))
                .setFullName(EntityUtils.generateDottedName(requestTo))
                .setState(TestResult.State.InProgress);
        stream = new TestCaseResultStream(scenarioResult);

        testResult = TestResultImpl.newTestResult(requestTo, TestResult.State.InProgress);
        scenarioResult.getTestResults().add(testResult);

        // Once the request has settled, its result is emitted and the stream is closed. Closing
        // sets the scenario to Error or Failure when the result is in that state, else Ok. The
        // closed check skips both steps when cancel has already ended the stream.
        run(Promises.<Void>of(), testResult, onRequestComplete).doOnResolve(new Consumer<Void>() {
            @Override
            public void consume(Void whatever) {
                if (stream.isClosed()) {
                    return;
                }
                stream.accept(testResult);
                stream.closeIfStillOpened(scenarioResult);
            }
        });
        return stream;
	}


    public AsyncStreamWithResult<TestResult, TestCaseResult> run(final ScenarioTo testScenario, final Consumer<HttpClientResultTo> onRequestComplete) {
        if (testScenario == null) {
            throw new IllegalArgumentException("The 'testCase' argument cannot be a null.");
        }

        // Create the test scenario result and its wrapping writable stream.
        final TestCaseResult scenarioResult = new TestCaseResultImpl()
                .setName(testScenario.getName())
                .setFullName(EntityUtils.generateDottedName(testScenario))
                .setState(TestResult.State.InProgress);
        stream = new TestCaseResultStream(scenarioResult);

        // Grab all requests corresponding to the test scenario.
        EntityUtils.getHttpRequests(repositoryDao, testScenario).doOnResolve(new Consumer<List<HttpRequestTo>>() {
            @Override
            public void consume(List<HttpRequestTo> httpRequests) {
                // Avoid firing engine's run queue for nothing in case there is no http request to run.
                if (Objects.isNullOrEmpty(httpRequests)) {
                    // An empty or null list closes the stream at once with an Ok scenario that has
                    // no results.
                    scenarioResult.setState(TestResult.State.Ok);
                    stream.closeIfStillOpened(scenarioResult);
                    return;
                }

                // Push the pending results if we have some requests to run.
                for (HttpRequestTo request : httpRequests) {
                    // All results are added as InProgress before any request runs, so a close at
                    // any point can mark the untouched ones as Skipped or Aborted.
                    scenarioResult.getTestResults().add(TestResultImpl.newTestResult(request, TestResult.State.InProgress));
                }

                // Chains all request together.
                Promise<Void> promise = Promises.of();

                // Each iteration wraps the previous promise, so request n is sent only after
                // request n-1 and its assertions have settled; the loop itself only builds the
                // chain. Example: with requests A, B and C where B fails, the stream receives A as
                // Ok and B as Failure. B's close then marks C Skipped and emits it, and the
                // scenario ends as Failure.
                for (TestResult testResult : scenarioResult.getTestResults()) {
                    // Append the current run request to the chain.
                    promise = run(promise, testResult, onRequestComplete).doOnResolve(new Consumer<Void>() {
                        @Override
                        public void consume(Void whatever) {
                            if (stream.isClosed()) {
                                return;
                            }
                            stream.accept(testResult);
                            // If the run results in a failure or an error, then this fails the scenario and closes its stream.
                            if (TestResult.State.Failure == testResult.getState() || TestResult.State.Error == testResult.getState()) {
                                stream.closeIfStillOpened(scenarioResult);
                            }
                        }
                    });
                }

                // Closing after the last request gives an Ok scenario unless some result is Error
                // or Failure.
                promise.doOnResolve(new Consumer<Void>() {
                    @Override
                    public void consume(Void whatever) {
                        // Close the stream if still opened.
                        stream.closeIfStillOpened(scenarioResult);
                    }
                });
            }
        });

        return stream;
    }


    /**
     * Appends one request to the chain and returns the deferred's promise, not the chain's. The
     * next request therefore waits until this result is set, assertions included, or until a
     * closed stream turns the step into a no-op. Failures are stored on the result rather than
     * rejecting, so one failing step does not break the chain.
     */
    private Promise<Void> run(Promise<Void> promise, final TestResult result, final Consumer<HttpClientResultTo> onRequestComplete) {
        // Checked when the chain is built; if the stream is already closed at that point, nothing
        // is scheduled for this result.
        if (stream.isClosed()) {
            return Promises.of();
        }
        final Deferred<Void> deferred = new DeferredImpl<Void>();

        promise.then(new PromiseHandler<Void>() {
            @Override
            public Object on(Void whatever) {
                // The closed check is repeated after each asynchronous step, because an earlier
                // request's failure or a cancel can close the stream while this one waits. Each
                // such check resolves the deferred so that later steps also pass through.
                if (stream.isClosed()) {
                    deferred.resolve();
                    return Promises.of();
                }
                // Delegate the http request evaluation to the expression engine.
                return requestEvaluator.effective(result.getHttpRequest(), repositoryDao).then(new PromiseHandler<EffectiveHttpRequestTo>() {
                    @Override
                    public Object on(final EffectiveHttpRequestTo effectiveRequest) {

                        result.setDynamicRequest(effectiveRequest.isDynamic());
                        result.setLocalRequest(effectiveRequest.isLocal());

                        if (stream.isClosed()) {
                            deferred.resolve();
                            return Promises.of();
                        }

                        // Send it through the http client.
                        return httpClient.send(effectiveRequest.getHttpRequestTo()).then(new PromiseHandler<HttpClientResultTo>() {
                            @Override
                            public Object on(final HttpClientResultTo httpResult) {
                                // The caller's consumer sees every HTTP result, including a null
                                // one. It runs before the closed check, so it is notified even if
                                // the stream closed while the request was in flight.
                                onRequestComplete.consume(httpResult);

                                if (stream.isClosed()) {
                                    deferred.resolve();
                                    return Promises.of();
                                }

                                // The history callback receives the request id as its scenario
                                // history id. The result is only set after the callback's promise
                                // resolves, and a failure there turns the result into an Error
                                // through errorResolver.
                                return callback.onRequestComplete(result.getHttpRequest().getId(), result.getHttpRequest(), httpResult).then(new PromiseHandler<Void>() {
                                    @Override
                                    public Object on(Void whatever) {
                                        if (httpResult != null) {
                                            result.setHttpResult(httpResult);

                                            // When any assertion is enabled, the assertions decide
                                            // the state; evaluateAssertions resolves the deferred
                                            // itself, so this branch returns before the resolve
                                            // below.
                                            if (atLeastOneEnabledAssertion(effectiveRequest.getHttpRequestTo().getAssertions())) {
                                                return evaluateAssertions(effectiveRequest.getHttpRequestTo(), httpResult, deferred, result);
                                            } else {
                                                // Without enabled assertions the result defaults to
                                                // Ok and can only be downgraded by the status code;
                                                // a missing response, status or code leaves it Ok.
                                                result.setState(TestResult.State.Ok);
                                                if (httpResult.getResponse() != null
                                                        && httpResult.getResponse().getStatus() != null
                                                        && httpResult.getResponse().getStatus().getCode() != null) {
                                                    boolean isValid = Sequence.of(HttpStatusCodeRange.SUCCESS_CODE_RANGES)
                                                            .some(new Predicate<HttpStatusCodeRange>() {
                                                                @Override
                                                                public boolean test(HttpStatusCodeRange acceptableStatusCode) {
                                                                    return acceptableStatusCode.contains(httpResult.getResponse().getStatus().getCode());
                                                                }
                                                            });
                                                    // The ZERO range is checked first, so a code inside
                                                    // it is reported as an Error about server
                                                    // availability even if it also lies in a success
                                                    // range. Any other code outside every success range
                                                    // is a Failure whose message carries the code.
                                                    if (HttpStatusCodeRange.ZERO.contains(httpResult.getResponse().getStatus().getCode())) {
                                                        result.setState(TestResult.State.Error);
                                                        result.setMessage("The server may be unavailable");
                                                    } else if (!isValid) {
                                                        result.setState(TestResult.State.Failure);
                                                        result.setMessage("Response status code is " + httpResult.getResponse().getStatus().getCode());
                                                    }
                                                }
                                            }
                                        } else {
                                            result.setMessage("Unknown Error: null response");
                                            result.setState(TestResult.State.Error);
                                        }
                                        result.setHttpResult(httpResult);
                                        deferred.resolve();
                                        return null;
                                    }
                                }).onError(errorResolver(result, deferred));
                            }
                        }, new PromiseHandler<Throwable>() {
                            @Override
                            public Object on(Throwable error) {
                                // While the stream is open, a send failure is stored on the result
                                // as an Error with the exception's message.
                                if (stream.isClosed()) {
                                    return null;
                                }
                                result.setThrowable(error);
                                result.setMessage(error.getMessage());
                                result.setState(TestResult.State.Error);
                                deferred.resolve();
                                return null;
                            }
                        });
                    }
                }, new PromiseHandler<Throwable>() {
                    @Override
                    public Object on(Throwable error) {
                        // A failure to evaluate the request's expressions is stored as an Error
                        // and resolves the deferred; in a scenario, the doOnResolve step then sees
                        // the Error and closes the stream.
                        result.setThrowable(error);
                        result.setMessage(error.getMessage());
                        result.setState(TestResult.State.Error);
                        deferred.resolve();
                        return null;
                    }
                });
            }
        });

        return deferred.promise();
    }

    /**
     * True when any assertion in the list is enabled; otherwise the caller lets the status code
     * decide the result.
     */
    private boolean atLeastOneEnabledAssertion(List<AssertionTo> assertions) {
        return Sequence.of(assertions).some(new Predicate<AssertionTo>() {
            @Override
            public boolean test(AssertionTo assertion) {
                return EntityUtils.isEnabled(assertion);
            }
        });
    }

    /**
     * Always returns null. Completion is signalled only through the deferred, which resolves after
     * the assertions are merged, or with an Error result if the engine fails.
     */
    private Object evaluateAssertions(final HttpRequestTo effective, final HttpClientResultTo httpResult, final Deferred<Void> deferred, final TestResult result) {
        // Every non-null assertion is wrapped, disabled ones included. The merge loop below reads
        // the states the engine leaves on these wrappers.
        final List<AssertionResultTo> results = new ArrayList<AssertionResultTo>();
        for (AssertionTo assertion : effective.getAssertions()) {
            if (assertion != null) {
                results.add(new com.obletix.client.tests.asserts.AssertionResultTo(assertion));
            }
        }
        assertionEngine.evaluateAndCheck(results, httpResult, environmentsDao, repositoryDao).then(new PromiseHandler<Void>() {
            @Override
            public Object on(Void whatever) {
                if (stream.isClosed()) {
                    deferred.resolve();
                    return Promises.of();
                }
                // Merges in list order, with Error above Failure above Ok. Ok and Failure replace
                // only None, InProgress or Ok, Error also replaces Failure, and nothing replaces
                // Error. Example: assertion states Ok, Failure, Ok, Error move the result
                // InProgress → Ok → Failure → Failure → Error. If no assertion reaches a listed
                // state, the result stays InProgress, and closing the stream turns it into
                // Skipped, or Aborted on cancel.
                for (com.obletix.client.tests.asserts.AssertionResultTo ar : results) {
                    if (!assertionStatesThatAlterRequestState.contains(ar.getState())) {
                        continue;
                    }
                    if (result.getState() == TestResult.State.Failure && ar.getState() == com.obletix.client.tests.asserts.AssertionResultTo.State.Error) {
                        // Error result has higher priority than failed.
                        setStateAndMessageFromAssertion(result, ar);
                    } else if (result.getState() == TestResult.State.None
                            || result.getState() == TestResult.State.InProgress
                            || result.getState() == TestResult.State.Ok) {
                        setStateAndMessageFromAssertion(result, ar);
                    }
                }
                result.setAssertionResults(results);
                deferred.resolve();
                return null;
            }
        }).onError(errorResolver(result, deferred));
        return null;
    }

    /**
     * Records a failure of the history callback or of the assertion engine as an Error of the
     * result and resolves the deferred, so the chain goes on.
     */
    private PromiseHandler<Throwable> errorResolver(final TestResult result, final Deferred<Void> deferred) {
        return new PromiseHandler<Throwable>() {
            @Override
            public Object on(Throwable error) {
                result.setThrowable(error);
                result.setMessage(error.getMessage());
                result.setState(TestResult.State.Error);
                deferred.resolve();
                return null;
            }
        };
    }

    /**
     * Error and Failure copy the assertion's messages of that state into the result's message. Ok
     * changes only the state and keeps any earlier message, and other states are ignored.
     */
    private void setStateAndMessageFromAssertion(TestResult result, com.obletix.client.tests.asserts.AssertionResultTo ar) {
        switch (ar.getState()) {
            case Error:
                completeResultMessage(result, ar, com.obletix.client.tests.asserts.AssertionResultTo.State.Error);
                result.setState(TestResult.State.Error);
                break;
            case Failure:
                completeResultMessage(result, ar, com.obletix.client.tests.asserts.AssertionResultTo.State.Failure);
                result.setState(TestResult.State.Failure);
                break;
            case Ok:
                result.setState(TestResult.State.Ok);
                break;
            default:
                break;
        }
    }

    private void completeResultMessage(TestResult result, com.obletix.client.tests.asserts.AssertionResultTo ar, com.obletix.client.tests.asserts.AssertionResultTo.State state) {
        // Each message overwrites the previous one, so the last message of the state remains; when
        // there are no such messages, the result's earlier message stays.
        for (com.obletix.client.tests.asserts.AssertionResultTo.AssertionResultMessage message : ar.getMessages(state)) {
            result.setMessage(message.message);
        }
    }

    @Override
    public Promise<Void> cancel() {
        // The pending results and the scenario are marked Aborted before the HTTP client is
        // cancelled, so callbacks of the request in flight find the stream already closed.
        if (stream != null && !stream.isClosed()) {
            stream.cancel();
        }
        if (httpClient.isPending()) {
            httpClient.cancel();
        }
        return Promises.of();
    }

    @Override
    public TestRunner setRepositoryDao(RepositoryDao repositoryDao) {
        // Returns this for chaining; requests evaluated after the call use the new repository.
        this.repositoryDao = repositoryDao;
        return this;
    }

    /**
     * Internal implementation of the test scenario result writable stream.
     */
    private static class TestCaseResultStream extends WritableStreamWithResult<TestResult, TestCaseResult> {
        final TestCaseResult testCaseResult;

        TestCaseResultStream(TestCaseResult testCaseResult) {
            this.testCaseResult = testCaseResult;
        }

        /**
         * Calls the parent close directly, because the overriding closeIfStillOpened would
         * recompute the states with Ok and Skipped and reset the scenario from Aborted to Ok.
         */
        void cancel() {
            computeFinalScenarioState(testCaseResult, TestResult.State.Aborted, TestResult.State.Aborted);
            super.closeIfStillOpened(testCaseResult);
        }

        @Override
        public AsyncStreamWithResult<TestResult, TestCaseResult> closeIfStillOpened(TestCaseResult result) {
            // The states are settled before the parent close, so a close through this method
            // leaves no InProgress entry in the final result.
            computeFinalScenarioState(result);
            return super.closeIfStillOpened(result);
        }

        @Override
        public void closeIfStillOpened(Throwable throwable) {
            // This variant has no result argument, so it settles the states of the stream's own
            // scenario result.
            computeFinalScenarioState(testCaseResult);
            super.closeIfStillOpened(throwable);
        }

        private void computeFinalScenarioState(TestCaseResult result) {
            computeFinalScenarioState(result, TestResult.State.Ok, TestResult.State.Skipped);
        }

        /**
         * Groups by state before resetting, so the pending results now set to requestState are not
         * counted below. The scenario gets scenarioState unless some result is Error, which wins,
         * or Failure. Example: results Ok, Failure, InProgress with Ok and Skipped leave the third
         * result Skipped, emit it through accept, and give a Failure scenario.
         */
        private void computeFinalScenarioState(final TestCaseResult result, TestResult.State scenarioState, TestResult.State requestState) {
            // Reset the state of any pending result to the given request state.
            Map<TestResult.State, List<TestResult>> resultsByState = Sequence.of(result.getTestResults()).groupBy(new com.obletix.client.function.Function<TestResult, TestResult.State>() {
                @Override
                public TestResult.State apply(TestResult testResult) {
                    return testResult.getState();
                }
            });
            Sequence.of(resultsByState.get(TestResult.State.InProgress)).each(new BiConsumer<TestResult, Integer>() {
                @Override
                public void consume(TestResult testResult, Integer index) {
                    testResult.setState(requestState);
                    accept(testResult);
                }
            });
            result.setState(scenarioState);
            if (resultsByState.containsKey(TestResult.State.Error)) {
                result.setState(TestResult.State.Error);
            } else if (resultsByState.containsKey(TestResult.State.Failure)) {
                result.setState(TestResult.State.Failure);
            }
        }
    }
}
