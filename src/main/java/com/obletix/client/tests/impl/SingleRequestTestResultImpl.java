/*
 * Records the outcome of one request in a test run: its state, which starts as InProgress, a
 * message, timing, flags and the list of tries made for it. Tries are attached through
 * addTryResult, which also points each try back at this result, so that a try can later write a
 * summary message and state into it. The parent container is told about changes only through
 * refreshParentState. Most setters return this so that calls can be chained, and
 * computeNameAndFullName and both matches methods need the entity to be set first.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.net.request.RetryConfiguration;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.SingleRequestTryTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.ArrayList;
import java.util.List;

public class SingleRequestTestResultImpl implements SingleRequestTestResult {
    private State state;
    private String message;
    private EffectiveHttpRequestTo effectiveHttpRequestTo;
    private String name;
    private String fullName;
    private boolean dynamicRequest;
    private boolean localRequest;
    private int currentTryBaseOneIndex;
    private ContainerTestResult parent;
    private HttpRequestTo entity;
    /**
     * Stays 0 until setElapsedTime is called.
     */
    private long elapsedTime = 0;
    private boolean requestInvalid;

    /**
     * Holds the tries in the order they were added, and is the live list that getTriesResults
     * hands out.
     */
    private final List<SingleRequestTryTestResult> triesResults = new ArrayList<SingleRequestTryTestResult>();

    /**
     * A new result counts as InProgress, so isEnded returns false until a terminal state is set.
     */
    public SingleRequestTestResultImpl() {
        this.state = State.InProgress;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public SingleRequestTestResult setState(State state) {
        this.state = state;
        return this;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SingleRequestTestResultImpl setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public EffectiveHttpRequestTo getEffectiveRequest() {
        return effectiveHttpRequestTo;
    }

    @Override
    public SingleRequestTestResultImpl setEffectiveRequest(EffectiveHttpRequestTo effectiveHttpRequestTo) {
        this.effectiveHttpRequestTo = effectiveHttpRequestTo;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SingleRequestTestResult setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public SingleRequestTestResult setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    @Override
    public boolean isDynamicRequest() {
        return dynamicRequest;
    }

    @Override
    public boolean isEnded() {
        // Whether a result has ended is decided entirely by the isTerminal flag of the current
        // state.
        return getState().isTerminal;
    }

    @Override
    public SingleRequestTestResult setDynamicRequest(boolean dynamicRequest) {
        this.dynamicRequest = dynamicRequest;
        return this;
    }

    @Override
    public boolean isLocalRequest() {
        return localRequest;
    }

    @Override
    public SingleRequestTestResult setLocalRequest(boolean localRequest) {
        this.localRequest = localRequest;
        return this;
    }

    @Override
    public SingleRequestTestResult refreshParentState(ExecutionStateStore.RunType runType, boolean fireEvent) {
        // Does nothing when no parent is set, so a standalone result can be refreshed without a
        // check at the call site.
        if (this.parent != null) this.parent.refreshState(runType, fireEvent);
        return this;
    }

    @Override
    public ContainerTestResult getParent() {
        return this.parent;
    }

    @Override
    public SingleRequestTestResult setParent(ContainerTestResult parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public HttpRequestTo getEntity() {
        return this.entity;
    }

    @Override
    public SingleRequestTestResult setEntity(HttpRequestTo entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public SingleRequestTestResult setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    @Override
    public List<SingleRequestTryTestResult> getTriesResults() {
        // Returns the field itself, so changes a caller makes to the list change this result;
        // adding through the list skips the back link that addTryResult sets.
        return triesResults;
    }

    @Override
    public SingleRequestTestResult addTryResult(SingleRequestTryTestResult tryResult) {
        this.triesResults.add(tryResult);
        // Links the try back to this result, which the try needs in order to update the message
        // and state here and to match by request id.
        tryResult.setParent(this);
        return this;
    }

    @Override
    public Maybe<SingleRequestTryTestResult> getLastNonSkippedTry() {
        // Drops only Skipped tries and keeps their order, so for tries [Ok, Failed, Skipped] the
        // last non-skipped one is the Failed try.
        final List<SingleRequestTryTestResult> nonSkippedTries = Sequence.of(triesResults).omit(new Predicate<SingleRequestTryTestResult>() {
            @Override
            public boolean test(SingleRequestTryTestResult tryResult) {
                return tryResult.getState() == State.Skipped;
            }
        }).toList();
        // Gives an empty Maybe when there are no tries or every try was skipped.
        return nonSkippedTries.isEmpty() ? Maybe.<SingleRequestTryTestResult>empty() : Maybe.ofNullable(Iterables.getLast(nonSkippedTries));
    }

    @Override
    public boolean isRetryEnabled() {
        // Counts as false when no entity is set or the entity has no retry configuration;
        // otherwise the configuration's own enabled flag decides.
        return getEntity() != null && FunctionalUtils.ifNotNull(getEntity().getRetryConfiguration(), new Function<RetryConfiguration, Boolean>() {
            @Override
            public Boolean apply(RetryConfiguration retryConfiguration) {
                return retryConfiguration.isEnabled();
            }
        }, false);
    }

    @Override
    public int getCurrentTryBaseOneRetryIndex() {
        return this.currentTryBaseOneIndex;
    }

    @Override
    public SingleRequestTestResult setCurrentTryBaseOneRetryIndex(int currentTryBaseOneIndex) {
        this.currentTryBaseOneIndex = currentTryBaseOneIndex;
        return this;
    }

    @Override
    public SingleRequestTestResult computeNameAndFullName() {
        // Reads the entity directly, so the entity must be set before this is called.
        this.name = entity.getName();
        this.fullName = EntityUtils.generateDottedName(entity);
        return this;
    }

    @Override
    public SingleRequestTestResult walk(Consumer<TestResult> visitor) {
        // Visits only this result, since a single-request result has no children to pass the
        // visitor down to.
        visitor.consume(this);
        return this;
    }

    @Override
    public boolean isRequestInvalid() {
        return requestInvalid;
    }

    @Override
    public SingleRequestTestResult setRequestInvalid(boolean isRequestInvalid) {
        this.requestInvalid = isRequestInvalid;
        return this;
    }

    @Override
    public boolean matches(EntityTo entity) {
        // Matches by id alone, so another entity object with the same id also matches.
        return matches(entity.getId());
    }

    @Override
    public boolean matches(String entityId) {
        // Compares ids through Objects.equals, so a null id is handled, but getEntity() must not
        // be null.
        return Objects.equals(entityId, getEntity().getId());
    }
}
