/*
 * Holds the mutable result of one request run: its state, which starts as InProgress, its message,
 * the effective request, names, flags, elapsed time and the results of its tries in the order they
 * were added. Setters return the object so calls can be chained, and addTryResult also links each
 * try back to this result. Other values are derived: isEnded from the state, the last non-skipped
 * try from the tries list, the retry flag from the entity's retry configuration, and the names
 * from the entity. refreshParentState passes state updates on to the containing container result,
 * if there is one.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.function.Consumer;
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
    private TestResult.State state;
    private String message;
    private EffectiveHttpRequestTo effectiveHttpRequestTo;
    private String name;
    private String fullName;
    private boolean dynamicRequest;
    private boolean localRequest;
    private int currentTryBaseOneIndex;
    private ContainerTestResult parent;
    private HttpRequestTo entity;
    private long elapsedTime = 0;
    private boolean requestInvalid;
    private final List<SingleRequestTryTestResult> triesResults = new ArrayList<>();

    public SingleRequestTestResultImpl() {
        // A new result is InProgress, so ExecutionStateStore.isRequestRunning reports the request
        // as running as soon as this result is indexed.
        state = State.InProgress;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public SingleRequestTestResult setState(final TestResult.State state) {
        this.state = state;
        return this;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SingleRequestTestResultImpl setMessage(final String message) {
        this.message = message;
        return this;
    }

    @Override
    public EffectiveHttpRequestTo getEffectiveRequest() {
        return effectiveHttpRequestTo;
    }

    @Override
    public SingleRequestTestResultImpl setEffectiveRequest(final EffectiveHttpRequestTo effectiveHttpRequestTo) {
        this.effectiveHttpRequestTo = effectiveHttpRequestTo;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SingleRequestTestResult setName(final String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public SingleRequestTestResult setFullName(final String fullName) {
        this.fullName = fullName;
        return this;
    }

    @Override
    public boolean isDynamicRequest() {
        return dynamicRequest;
    }

    @Override
    public boolean isEnded() {
        // Ended means the current state is marked terminal; this reads getState() each time, so it
        // follows every later setState.
        return getState().isTerminal;
    }

    @Override
    public SingleRequestTestResult setDynamicRequest(final boolean dynamicRequest) {
        this.dynamicRequest = dynamicRequest;
        return this;
    }

    @Override
    public boolean isLocalRequest() {
        return localRequest;
    }

    @Override
    public SingleRequestTestResult setLocalRequest(final boolean localRequest) {
        this.localRequest = localRequest;
        return this;
    }

    @Override
    public SingleRequestTestResult refreshParentState(final ExecutionStateStore.RunType runType, final boolean fireEvent) {
        // A request without a parent container result refreshes nothing, and no event is fired.
        if (parent != null) {
            parent.refreshState(runType, fireEvent);
        }
        return this;
    }

    @Override
    public ContainerTestResult getParent() {
        return parent;
    }

    @Override
    public SingleRequestTestResult setParent(final ContainerTestResult parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public HttpRequestTo getEntity() {
        return entity;
    }

    @Override
    public SingleRequestTestResult setEntity(final HttpRequestTo entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public SingleRequestTestResult setElapsedTime(final long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    @Override
    public List<SingleRequestTryTestResult> getTriesResults() {
        // Returns the list field itself, so changes made through it by a caller show up in this
        // result.
        return triesResults;
    }

    @Override
    public SingleRequestTestResult addTryResult(final SingleRequestTryTestResult tryResult) {
        // Tries are appended in the order they are added; setting the parent gives each try a link
        // back to this result.
        triesResults.add(tryResult);
        tryResult.setParent(this);
        return this;
    }

    @Override
    public Maybe<SingleRequestTryTestResult> getLastNonSkippedTry() {
        // Skipped tries are left out before the last one is taken: for [Failed, Ok, Skipped] the
        // Ok try is returned, while an empty list or one with only skipped tries gives an empty
        // Maybe.
        final List<SingleRequestTryTestResult> nonSkippedTries = Sequence.of(triesResults).omit(tryResult -> tryResult.getState() == TestResult.State.Skipped).toList();
        return nonSkippedTries.isEmpty() ? Maybe.empty() : Maybe.ofNullable(Iterables.getLastOrThrow(nonSkippedTries));
    }

    @Override
    public boolean isRetryEnabled() {
        // False when there is no entity; otherwise the retry configuration's isEnabled decides,
        // and a missing configuration gives the false passed as the last argument.
        return getEntity() != null && FunctionalUtils.ifNotNull(getEntity().getRetryConfiguration(), RetryConfiguration::isEnabled, false);
    }

    @Override
    public int getCurrentTryBaseOneRetryIndex() {
        return currentTryBaseOneIndex;
    }

    @Override
    public SingleRequestTestResult setCurrentTryBaseOneRetryIndex(final int currentTryBaseOneIndex) {
        this.currentTryBaseOneIndex = currentTryBaseOneIndex;
        return this;
    }

    @Override
    public SingleRequestTestResult computeNameAndFullName() {
        // The entity must be set before this is called; the name is copied from it and the full
        // name is built by EntityUtils.generateDottedName.
        name = entity.getName();
        fullName = EntityUtils.generateDottedName(entity);
        return this;
    }

    @Override
    public SingleRequestTestResult walk(final Consumer<TestResult> visitor) {
        // A request result has no children, so the visitor is only called once, with this result.
        visitor.consume(this);
        return this;
    }

    @Override
    public boolean isRequestInvalid() {
        return requestInvalid;
    }

    @Override
    public SingleRequestTestResult setRequestInvalid(final boolean isRequestInvalid) {
        this.requestInvalid = isRequestInvalid;
        return this;
    }

    @Override
    public boolean matches(final EntityTo entity) {
        // Compares by id only; the overload below reads getEntity().getId(), so the entity must be
        // set before matches is called.
        return matches(entity.getId());
    }

    @Override
    public boolean matches(final String entityId) {
        return Objects.equals(entityId, getEntity().getId());
    }

}
