/*
 * Holds the mutable outcome of running one HTTP request as a test: its state, a message, the
 * request and its HTTP result, assertion results, any throwable, and two flags about how the
 * request was evaluated. Instances come only from the two static factories, which call the private
 * constructor. Every other field is filled in afterwards through setters, so a fresh result has a
 * null message, HTTP result and throwable, an empty assertion list, and both flags false.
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
     * Starts the result in State.None, for callers that have not begun running the request.
     */
    public static TestResult newTestResult(HttpRequestTo request) {
        return new TestResultImpl(request, State.None);
    }

    public static TestResult newTestResult(HttpRequestTo request, State state) {
        return new TestResultImpl(request, state);
    }

    private State state;
    private String message;
    private HttpRequestTo httpRequest;
    private HttpClientResultTo httpResult;
    /**
     * Starts as an empty list, so getAssertionsResult is non-null until setAssertionResults
     * replaces it with whatever list it is given.
     */
    private List<AssertionResultTo> results = new ArrayList<AssertionResultTo>();
    private Throwable throwable;
    private boolean dynamicRequest;
    private boolean localRequest;

    private TestResultImpl(HttpRequestTo request, State state) {
        this.httpRequest = request;
        this.state = state;
    }

    @Override
    public TestResult.State getState() {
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
        // Returns the held list itself, so additions made by a caller change this result.
        return results;
    }

    @Override
    public void setAssertionResults(List<AssertionResultTo> results) {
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
