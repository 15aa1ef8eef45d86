/*
 * Declares one attempt at a single request: the HTTP result, the assertion results collected for
 * it, any throwable, a state taken from TestResult.State, and a display index. Each try links back
 * to its SingleRequestTestResult parent. updateParentIfRequestComplete takes a flag saying whether
 * this try is the last one.
 */
package com.obletix.client.tests;

import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.tests.asserts.AssertionResultTo;

import java.util.List;

public interface SingleRequestTryTestResult {
    String getMessage();

    SingleRequestTryTestResult setMessage(String message);

    HttpClientResultTo getHttpResult();

    SingleRequestTryTestResult setHttpResult(HttpClientResultTo httpResult);

    List<AssertionResultTo> getAssertionsResults();

    SingleRequestTryTestResult addAssertionResult(AssertionResultTo assertionResultTo);

    SingleRequestTryTestResult addAssertionResults(List<AssertionResultTo> assertionResults);

    Throwable getThrowable();

    SingleRequestTryTestResult setThrowable(Throwable error);

    TestResult.State getState();

    SingleRequestTryTestResult setState(TestResult.State state);

    SingleRequestTestResult getParent();

    SingleRequestTryTestResult setParent(SingleRequestTestResult parent);

    SingleRequestTryTestResult updateParentIfRequestComplete(boolean isLastTry);

    int getDisplayIndex();

    SingleRequestTryTestResult setDisplayIndex(int displayIndex);

    boolean matches(EntityTo expectedEntity);
}
