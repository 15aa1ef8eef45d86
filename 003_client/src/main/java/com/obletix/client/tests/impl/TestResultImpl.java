/*
 * Mutable holder for the outcome of one HTTP request within a scenario. It stores the state,
 * message, request, client result, assertion results and any error. TestRunnerImpl fills it step
 * by step while it evaluates, sends and judges the request, and the stream emits it once it is
 * settled.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.asserts.AssertionResultTo;

import java.util.ArrayList;
import java.util.List;

public class TestResultImpl implements TestResult {

    /**
     * Starts at None; TestRunnerImpl sets InProgress as soon as it creates the result.
     */
    private State state = State.None;
    private String message;
    private HttpRequestTo httpRequest;
    private HttpClientResultTo httpResult;
    /**
     * Starts as an empty list, so getAssertionsResult returns null only after a null list is set.
     */
    private List<AssertionResultTo> results = new ArrayList<>();
    private Throwable throwable;
    /**
     * These two flags are copied from the effective request by the runner before the request is
     * sent.
     */
    private boolean dynamicRequest;
    private boolean localRequest;

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public HttpRequestTo getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpRequestTo httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Override
    public HttpClientResultTo getHttpResult() {
        return httpResult;
    }

    @Override
    public void setHttpResult(HttpClientResultTo httpResult) {
        this.httpResult = httpResult;
    }

    @Override
    public List<AssertionResultTo> getAssertionsResult() {
        return results;
    }

    @Override
    public void setAssertionResults(List<AssertionResultTo> results) {
        // Stores the given list itself and replaces the initial empty one; no copy is made.
        this.results = results;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public boolean isDynamicRequest() {
        return dynamicRequest;
    }

    @Override
    public void setDynamicRequest(boolean dynamicRequest) {
        this.dynamicRequest = dynamicRequest;
    }

    @Override
    public boolean isLocalRequest() {
        return localRequest;
    }

    @Override
    public void setLocalRequest(boolean localRequest) {
        this.localRequest = localRequest;
    }

}
