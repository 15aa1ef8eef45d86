package com.obletix.client.tests;

import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.tests.asserts.AssertionResultTo;

import java.util.List;

/**
 * Outcome of one request run: its state, message, HTTP request and result, assertion outcomes and
 * any thrown error.
 */
public interface TestResult {

    /**
     * Get the state
     *
     * @return the state
     */
    State getState();

    /**
     * Set the state
     *
     * @param state the state
     */
    void setState(State state);

    String getMessage();

    void setMessage(String message);

    /**
     * Get the HTTP request
     *
     * @return the HTTP request
     */
    HttpRequestTo getHttpRequest();

    /**
     * Get the HTTP result
     *
     * @return the HTTP result
     */
    HttpClientResultTo getHttpResult();

    void setHttpResult(HttpClientResultTo httpResult);

    /**
     * Get the list of assertions outcomes
     *
     * @return the list of assertions
     */
    List<AssertionResultTo> getAssertionsResult();

    void setAssertionResults(List<AssertionResultTo> assertionResults);

    Throwable getThrowable();

    void setThrowable(Throwable throwable);

    boolean isDynamicRequest();

    void setDynamicRequest(boolean dynamicRequest);

    boolean isLocalRequest();

    void setLocalRequest(boolean localRequest);

    /**
     * The test case result state
     */
    public enum State {

        /**
         * terminal is false only for InProgress and None. wasSent is true only for Error, Failure
         * and Ok, so Aborted and Skipped are terminal without being marked as sent.
         */
        Aborted(true, false, "Aborted"),
        InProgress(false, false, "In progress"),
        Error(true, true, "Error"),
        Failure(true, true, "Failure"),
        Ok(true, true, "Success"),
        /**
         * None has an empty display name, so it shows as blank text.
         */
        None(false, false, ""),
        Skipped(true, false, "Skipped"),
        ;

        public final boolean terminal;
        public final boolean wasSent;
        public final String displayName;

        State(boolean terminal, boolean wasSent, String displayName) {
            this.terminal = terminal;
            this.wasSent = wasSent;
            this.displayName = displayName;
        }
    }
}
