/*
 * Runs a scenario's HTTP requests one after another and publishes each request's TestResult on a
 * stream that ends with the scenario's TestCaseResult. The public run creates one InProgress
 * result per request, then chains the private run for each result on the previous promise, so a
 * request starts only after the previous one has settled. Each step resolves the effective
 * request, sends it, reports it to the history callback, then judges it by assertions or by status
 * code. The stream field is shared by run, the handlers and cancel. Closing it, on the first Error
 * or Failure, on cancel or at the end, marks unreached results Skipped and fixes the scenario
 * state.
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
import com.obletix.client.script.impl.BaseRequestEvaluator;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.TestCaseResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.TestResult.State;
import com.obletix.client.tests.TestRunner;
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
     * Only assertion results in one of these three states change the request state in
     * evaluateAssertions; results in any other state are skipped.
     */
    private final static List<AssertionResultTo.State> assertionStatesThatAlterRequestState = Arrays.asList(AssertionResultTo.State.Error, AssertionResultTo.State.Failure,
            AssertionResultTo.State.Ok);
    private final HttpClient httpClient;
    private final BaseRequestEvaluator requestEvaluator;
    private final AssertionEngine assertionEngine;
    private final HistoryCallback callback;
    private final EnvironmentsDao environmentsDao;
    /**
     * Not final, so setRepositoryDao can replace it; handlers read it when they fire, so a
     * replacement affects steps that have not run yet.
     */
    private RepositoryDao repositoryDao;
    /**
     * Set anew by each run call and read by cancel and by the asynchronous handlers when they
     * fire, so they act on the stream of the latest run.
     */
    private TestCaseResultStream stream;
    /**
     * Status ranges counted as success when a request has no enabled assertions; the nine-argument
     * constructor replaces this default.
     */
    private List<HttpStatusCodeRange> acceptedCodeRanges = HttpStatusCodeRange.REQUESTS_VIEW_CODE_RANGES;

    protected TestRunnerImpl(HttpClient httpClient, AssertionEngine assertionEngine,
            ScriptService script, HistoryCallback callback, EnvironmentsDao environmentsDao,
            RepositoryDao repositoryDao, final Function<String, String> queryParameterDecoder,
            final Function<String, String> queryParameterEncoder, List<HttpStatusCodeRange> acceptedCodeRanges) {

        // Delegates all wiring, then overrides the default accepted status ranges.
        this(httpClient, assertionEngine, script, callback, environmentsDao, repositoryDao,
                queryParameterDecoder, queryParameterEncoder);
        this.acceptedCodeRanges = acceptedCodeRanges;
    }

    protected TestRunnerImpl(HttpClient httpClient, AssertionEngine assertionEngine,
            ScriptService script, HistoryCallback callback, EnvironmentsDao environmentsDao,
            RepositoryDao repositoryDao, final Function<String, String> queryParameterDecoder,
            final Function<String, String> queryParameterEncoder) {

        this.httpClient = httpClient;
        this.assertionEngine = assertionEngine;
        this.callback = callback;
        this.environmentsDao = environmentsDao;
        this.repositoryDao = repositoryDao;
        // Anonymous subclass that routes the evaluator's query-string encoding and decoding to the
        // functions passed in.
        this.requestEvaluator = new BaseRequestEvaluator(environmentsDao, script) {

            @Override
            protected String encodeQueryString(String query) {
                return queryParameterEncoder.apply(query);
            }

            @Override
            protected String decodeQueryString(String query) {
                return queryParameterDecoder.apply(query);
            }

        };
    }

    @Override
    public AsyncStreamWithResult<TestResult, TestCaseResult> run(ScenarioTo testCase,
            final Consumer<HttpClientResultTo> onRequestComplete) {
        // Rejects null before any field changes, so the stream of a previous run is kept.
        if (testCase == null) {
            throw new IllegalArgumentException("The 'testCase' argument cannot be a null.");
        }

        // The scenario result starts InProgress and is shared with the stream, which fixes its
        // final state when it closes.
        final TestCaseResult scenarioResult = new TestCaseResultImpl()
                .setName(testCase.getName())
                .setFullName(EntityUtils.generateDottedName(testCase))
                .setState(TestResult.State.InProgress);
        this.stream = new TestCaseResultStream(
                scenarioResult);

        // A scenario without requests is closed at once and the already closed stream is returned;
        // closing recomputes the state from the empty result list.
        if (Objects.isNullOrEmpty(testCase.getHttpRequests())) {
            scenarioResult.setState(State.Ok);
            return this.stream.closeIfStillOpened(scenarioResult);
        }

        // All results are created up front as InProgress, so the scenario lists each request even
        // when execution stops early; unreached ones become Skipped at close.
        for (HttpRequestTo request : testCase.getHttpRequests()) {
            TestResultImpl testResult = new TestResultImpl();
            testResult.setState(TestResult.State.InProgress);
            testResult.setHttpRequest(request);
            scenarioResult.getTestResults().add(testResult);
        }

        // Starts from a resolved promise; each iteration chains the next request on the promise of
        // the previous one.
        Promise<Void> promise = Promises.of();
        for (final TestResult testResult : scenarioResult.getTestResults()) {
            promise = run(promise, testResult, onRequestComplete)
                    .doOnResolve(new Consumer<Void>() {
                        @Override
                        public void consume(Void whatever) {
                            // A cancel or an earlier Error or Failure has closed the stream, so
                            // later results are not emitted from here.
                            if (stream.isClosed()) {
                                return;
                            }
                            // Emitted only after its deferred resolves, so consumers see the
                            // settled state.
                            stream.accept(testResult);
                            if (State.Failure == testResult.getState() || State.Error == testResult.getState()) {
                                // Stop test case execution at first error or failure
                                stream.closeIfStillOpened(scenarioResult);
                            }
                        }
                    });
        }
        // After the last request, closes the stream if no Error, Failure or cancel closed it
        // earlier; with all results Ok the scenario ends Ok.
        promise.doOnResolve(new Consumer<Void>() {
            @Override
            public void consume(Void whatever) {
                stream.closeIfStillOpened(scenarioResult);
            }
        });
        return this.stream;
    }

    /**
     * Returns a deferred promise that the asynchronous steps resolve once this request's result is
     * settled; the stages resolve it early when the stream was closed meanwhile.
     */
    private Promise<Void> run(Promise<Void> promise, TestResult result, final Consumer<HttpClientResultTo> onRequestComplete) {
        // When the stream is already closed at chaining time, no work is scheduled and a resolved
        // promise is returned.
        if (stream.isClosed()) {
            return Promises.of();
        }
        final Deferred<Void> deferred = new DeferredImpl<>();
        promise.then(new PromiseHandler<Void>() {
            @Override
            public Object on(Void whatever) {
                // Checks of this kind between stages let cancel stop the chain before the next
                // script or network step.
                if (stream.isClosed()) {
                    deferred.resolve();
                    return Promises.of();
                }
                // First resolves the stored request into the effective one to send, using the
                // current repository.
                return requestEvaluator.effective(result.getHttpRequest(), repositoryDao)
                        .then(new PromiseHandler<EffectiveHttpRequestTo>() {
                            @Override
                            public Object on(final EffectiveHttpRequestTo effectiveRequest) {
                                // The dynamic and local flags are recorded even when the stream
                                // has closed meanwhile.
                                result.setDynamicRequest(effectiveRequest.isDynamic());
                                result.setLocalRequest(effectiveRequest.isLocal());
                                if (stream.isClosed()) {
                                    deferred.resolve();
                                    return Promises.of();
                                }
                                return httpClient.send(effectiveRequest.getHttpRequestTo())
                                        .then(new PromiseHandler<HttpClientResultTo>() {
                                            @Override
                                            public Object on(final HttpClientResultTo httpResult) {
                                                // The caller's consumer gets each client result
                                                // before the closed check, so it sees a response
                                                // even after a cancel, and may receive null.
                                                onRequestComplete.consume(httpResult);
                                                if (stream.isClosed()) {
                                                    deferred.resolve();
                                                    return Promises.of();
                                                }
                                                // The history callback is keyed by the stored
                                                // request's id and must complete before the result
                                                // is judged and the deferred resolved.
                                                return callback.onRequestComplete(result.getHttpRequest().getId(), result.getHttpRequest(), httpResult)
                                                        .then(new PromiseHandler<Void>() {
                                                            @Override
                                                            public Object on(Void whatever) {
                                                                if (httpResult != null) {
                                                                    result.setHttpResult(httpResult);
                                                                    // With at least one enabled assertion, the
                                                                    // assertions alone decide the state;
                                                                    // evaluateAssertions resolves the deferred and this
                                                                    // handler returns without reaching the lines below.
                                                                    if (atLeastOneEnabledAssertion(effectiveRequest.getHttpRequestTo().getAssertions())) {
                                                                        return evaluateAssertions(effectiveRequest.getHttpRequestTo(), httpResult, deferred, result);

                                                                    } else {
                                                                        // Without enabled assertions the result is Ok unless
                                                                        // the status code says otherwise; a response without
                                                                        // a status code stays Ok.
                                                                        result.setState(State.Ok);
                                                                        if (httpResult.getResponse() != null && httpResult.getResponse().getStatus() != null && httpResult.getResponse().getStatus().getCode() != null) {
                                                                            // isValid is true when any accepted range contains
                                                                            // the code; for example, 404 with no range
                                                                            // containing it gives Failure with the message
                                                                            // "Response status code is 404".
                                                                            final boolean isValid = Sequence.of(acceptedCodeRanges).some(new Predicate<HttpStatusCodeRange>() {
                                                                                @Override
                                                                                public boolean test(HttpStatusCodeRange acceptableStatusCode) {
                                                                                    return acceptableStatusCode.contains(httpResult.getResponse().getStatus().getCode());
                                                                                }
                                                                            });

                                                                            // The ZERO range is checked first, so a code inside
                                                                            // it is an Error even when an accepted range also
                                                                            // contains it.
                                                                            if ((HttpStatusCodeRange.ZERO).contains(httpResult.getResponse().getStatus().getCode())) {
                                                                                result.setState(State.Error);
                                                                                result.setMessage("The server may be unavailable");
                                                                            } else if (!isValid) {
                                                                                result.setState(State.Failure);
                                                                                result.setMessage("Response status code is " + httpResult.getResponse().getStatus().getCode());
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // A null client result cannot be judged, so it is
                                                                    // recorded as an Error.
                                                                    result.setMessage("Unknown Error: null response");
                                                                    result.setState(State.Error);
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
                                                // When the stream is already closed, a send failure
                                                // returns without touching the result or resolving
                                                // the deferred.
                                                if (stream.isClosed()) {
                                                    return null;
                                                }
                                                result.setThrowable(error);
                                                result.setMessage(error.getMessage());
                                                result.setState(State.Error);
                                                deferred.resolve();
                                                return null;
                                            }
                                        });
                            }
                        }, new PromiseHandler<Throwable>() {
                            @Override
                            public Object on(Throwable error) {
                                // A failure to build the effective request is recorded as an Error
                                // and the deferred resolved, so the chain goes on.
                                result.setThrowable(error);
                                result.setMessage(error.getMessage());
                                result.setState(State.Error);
                                deferred.resolve();
                                return null;
                            }
                        });
            }
        });
        return deferred.promise();
    }

    /**
     * True when any assertion is enabled; disabled ones do not count for this decision.
     */
    private boolean atLeastOneEnabledAssertion(List<AssertionTo> assertions) {
        return Sequence.of(assertions).some(new Predicate<AssertionTo>() {
            @Override
            public boolean test(AssertionTo assertion) {
                return EntityUtils.isEnabled(assertion);
            }
        });
    }

    private Object evaluateAssertions(final HttpRequestTo effective, final HttpClientResultTo httpResult, final Deferred<Void> deferred, final TestResult result) {
        // A result is built for each non-null assertion, disabled ones included; null entries are
        // dropped.
        final List<AssertionResultTo> results = new ArrayList<>();
        for (AssertionTo assertion : effective.getAssertions()) {
            if (assertion != null) {
                results.add(new AssertionResultTo(assertion));
            }
        }

        assertionEngine.evaluateAndCheck(results, httpResult, environmentsDao, repositoryDao)
                .then(new PromiseHandler<Void>() {
                    @Override
                    public Object on(Void whatever) {
                        if (stream.isClosed()) {
                            deferred.resolve();
                            return Promises.of();
                        }
                        // Merge rule: Error is final, Failure can only be raised to Error, and
                        // None, InProgress or Ok take the assertion's state. For example, Ok,
                        // Failure, Ok, Error gives Ok, then Failure, the Ok is ignored, then
                        // Error.
                        for (AssertionResultTo ar : results) {
                            if (!assertionStatesThatAlterRequestState.contains(ar.getState())) {
                                continue;
                            }
                            if (result.getState() == State.Failure && ar.getState() == AssertionResultTo.State.Error) {
                                setStateAndMessageFromAssertion(result, ar);

                            } else if (result.getState() == State.None || result.getState() == State.InProgress || result.getState() == State.Ok) {
                                setStateAndMessageFromAssertion(result, ar);
                            }
                        }

                        // The list replaces the initial empty one only after merging; when the
                        // stream closed meanwhile, the results are not attached.
                        result.setAssertionResults(results);
                        deferred.resolve();
                        return null;
                    }
                }).onError(errorResolver(result, deferred));
        // The deferred is resolved by the asynchronous handler, so the returned null carries no
        // result.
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
                result.setState(State.Error);
                deferred.resolve();
                return null;
            }
        };
    }

    /**
     * Error and Failure copy that state's messages and set the state; Ok only sets the state and
     * keeps any earlier message; other states change nothing.
     */
    private void setStateAndMessageFromAssertion(TestResult result, AssertionResultTo ar) {
        switch (ar.getState()) {
            case Error:
                completeResultMessage(result, ar, AssertionResultTo.State.Error);
                result.setState(State.Error);
                break;
            case Failure:
                completeResultMessage(result, ar, AssertionResultTo.State.Failure);
                result.setState(State.Failure);
                break;
            case Ok:
                result.setState(State.Ok);
                break;
            default:
                break;
        }
    }

    private void completeResultMessage(TestResult result, AssertionResultTo ar, AssertionResultTo.State state) {
        // Each message overwrites the previous one, so the last message of that state is kept;
        // with no messages the old message stays.
        for (AssertionResultTo.AssertionResultMessage message : ar.getMessages(state)) {
            result.setMessage(message.message);
        }
    }

    @Override
    public Promise<Void> cancel() {
        // Before the first run there is no stream to close; closing marks InProgress results
        // Skipped and fixes the scenario state.
        if (stream != null) {
            stream.cancel();
        }
        // Only a pending request is cancelled; the returned promise is already resolved and does
        // not wait for anything.
        if (httpClient.isPending()) {
            httpClient.cancel();
        }
        return Promises.of();
    }

    @Override
    public TestRunner setRepositoryDao(final RepositoryDao repositoryDao) {
        // Returns this for chaining; later stages of a running scenario read the new value.
        this.repositoryDao = repositoryDao;
        return this;
    }

    /**
     * Stream whose two close variants both compute the final scenario state before closing.
     */
    private static class TestCaseResultStream extends WritableStreamWithResult<TestResult, TestCaseResult> {

        final TestCaseResult testCaseResult;

        TestCaseResultStream(TestCaseResult testCaseResult) {
            this.testCaseResult = testCaseResult;
        }

        /**
         * Cancel closes with the scenario result the stream was built with.
         */
        void cancel() {
            closeIfStillOpened(testCaseResult);
        }

        @Override
        public AsyncStreamWithResult<TestResult, TestCaseResult> closeIfStillOpened(TestCaseResult result) {
            // Runs on each close call, including calls made after the stream is already closed.
            computeFinalScenarioState(result);
            return super.closeIfStillOpened(result);
        }

        @Override
        public void closeIfStillOpened(Throwable throwable) {
            computeFinalScenarioState(testCaseResult);
            super.closeIfStillOpened(throwable);
        }

        /**
         * Results still InProgress become Skipped and are emitted; then the scenario is Error if
         * any result is Error, else Failure if any is Failure, else Ok. For example, Ok, Failure,
         * InProgress becomes Ok, Failure, Skipped with a Failure scenario.
         */
        private void computeFinalScenarioState(final TestCaseResult result) {
            Map<State, List<TestResult>> resultsByState = Sequence.of(result.getTestResults()).groupBy(new Function<TestResult, State>() {
                @Override
                public State apply(TestResult testResult) {
                    return testResult.getState();
                }
            });
            Sequence.of(resultsByState.get(State.InProgress)).each(new BiConsumer<TestResult, Integer>() {
                @Override
                public void consume(final TestResult testResult, Integer index) {
                    testResult.setState(State.Skipped);
                    accept(testResult);
                }
            });
            result.setState(State.Ok);
            if (resultsByState.containsKey(State.Error)) {
                result.setState(State.Error);
            } else if (resultsByState.containsKey(State.Failure)) {
                result.setState(State.Failure);
            }
        }
    }
}
