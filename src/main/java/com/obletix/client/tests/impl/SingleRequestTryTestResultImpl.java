/*
 * Holds the result of one try of a request: its HTTP result, assertion results, any throwable, a
 * message and a state that starts as InProgress. Each try keeps a link to the request's result as
 * its parent. Once a try is the last one, or ends Ok or Aborted, updateParentIfRequestComplete
 * writes a message and a combined state into that parent. The combined state comes from the states
 * of every try the parent holds.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.impl.RetryConfigurationImpl;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.request.RetryConfiguration;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.SingleRequestTryTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.TestResult.State;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SingleRequestTryTestResultImpl implements SingleRequestTryTestResult {
    private String message;
    private HttpClientResultTo httpResult;
    /**
     * Assertion results are appended in the order they arrive and are never removed here.
     */
    private final List<AssertionResultTo> assertionsResults = new ArrayList<AssertionResultTo>();
    private Throwable throwable;
    private State state = State.InProgress;
    private SingleRequestTestResult parent;
    private int displayIndex;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SingleRequestTryTestResultImpl setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public HttpClientResultTo getHttpResult() {
        return httpResult;
    }

    @Override
    public SingleRequestTryTestResultImpl setHttpResult(HttpClientResultTo httpResult) {
        this.httpResult = httpResult;
        return this;
    }

    @Override
    public List<AssertionResultTo> getAssertionsResults() {
        return assertionsResults;
    }

    @Override
    public SingleRequestTryTestResult addAssertionResult(AssertionResultTo assertionResult) {
        assertionsResults.add(assertionResult);
        return this;
    }

    @Override
    public SingleRequestTryTestResult addAssertionResults(List<AssertionResultTo> assertionResults) {
        assertionsResults.addAll(assertionResults);
        return this;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public SingleRequestTryTestResultImpl setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public SingleRequestTryTestResultImpl setState(State state) {
        this.state = state;
        return this;
    }

    @Override
    public SingleRequestTestResult getParent() {
        return parent;
    }

    @Override
    public SingleRequestTryTestResultImpl setParent(SingleRequestTestResult parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public SingleRequestTryTestResult updateParentIfRequestComplete(boolean isLastTry) {
        // Do not set useless information for retries that need to continue
        if (!isLastTry && !Arrays.asList(State.Ok, State.Aborted).contains(getState())) {
            // Returning early leaves the parent's message and state as they were while retries can
            // still follow.
            return this;
        }

        // When the request has no retry configuration, a fresh RetryConfigurationImpl is used so
        // the checks below still have something to read; this needs parent and its entity to be
        // set.
        RetryConfiguration retryConfiguration = FunctionalUtils.ifNotNull(parent.getEntity().getRetryConfiguration(), FunctionalUtils.identity(), new RetryConfigurationImpl());
        // With retries on, more than one try allowed and no try Ok or Aborted, the parent gets a
        // summary, for example "The request did not succeed after 3 tries." Otherwise it shows this
        // try's own message.
        if (retryConfiguration.isEnabled() && retryConfiguration.getRetryCount() > 1
                && !Sequence.of(parent.getTriesResults()).some(new Predicate<SingleRequestTryTestResult>() {
                    @Override
                    public boolean test(SingleRequestTryTestResult tryResult) {
                        return Arrays.asList(State.Ok, State.Aborted).contains(tryResult.getState());
                    }
                })) {
            // The retry count from the configuration fills the template, not the number of tries
            // actually made.
            parent.setMessage(StringUtils.format(TestRunner.MESSAGE_TEMPLATE_REQUEST_UNSUCCESSFUL_AFTER_N_TRIES, retryConfiguration.getRetryCount()));
        } else {
            // Copies this try's message, which may be null, into the parent.
            parent.setMessage(message);
        }

        // Collecting into a set keeps only which states occur, not how many times, so [Failed,
        // Failed, Ok] reaches the policy as {Failed, Ok}.
        Set<State> states = Sequence.of(parent.getTriesResults()).map(new Function<SingleRequestTryTestResult, State>() {
            @Override
            public State apply(SingleRequestTryTestResult tryResult) {
                return tryResult.getState();
            }
        }).toSet();
        // The AT_LEAST_ONE_SUCCESS policy turns the set of try states into a single state for the
        // request.
        parent.setState(TestResult.ContainerStateComputationPolicy.AT_LEAST_ONE_SUCCESS.computeContainerState(states));
        return this;
    }

    @Override
    public int getDisplayIndex() {
        return displayIndex;
    }

    @Override
    public SingleRequestTryTestResult setDisplayIndex(int displayIndex) {
        this.displayIndex = displayIndex;
        return this;
    }

    @Override
    public boolean matches(EntityTo httpRequest) {
        // A null argument gives false; otherwise the ids of the parent's entity and the argument
        // are compared, so parent and its entity must be set.
        return httpRequest != null && Objects.equals(getParent().getEntity().getId(), httpRequest.getId());
    }
}
