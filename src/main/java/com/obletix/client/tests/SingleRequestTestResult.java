/*
 * Declares the result of one HTTP request in the result tree: a TestResult bound to an
 * HttpRequestTo whose parent is a ContainerTestResult. It keeps a message, the effective request,
 * a list of per-try results, and flags for dynamic, local and invalid requests. Retries are
 * tracked with a one-based try index. refreshParentState takes the same run type and event flag as
 * the container's refreshState.
 */
package com.obletix.client.tests;

import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.tests.impl.ExecutionStateStore;
import com.obletix.client.utils.Maybe;

import java.util.List;

public interface SingleRequestTestResult extends TestResult<SingleRequestTestResult, HttpRequestTo> {
    String getMessage();

    SingleRequestTestResult setMessage(String message);

    EffectiveHttpRequestTo getEffectiveRequest();

    SingleRequestTestResult setEffectiveRequest(EffectiveHttpRequestTo effectiveRequest);

    List<SingleRequestTryTestResult> getTriesResults();

    SingleRequestTestResult addTryResult(SingleRequestTryTestResult singleRequestTryTestResult);

    boolean isDynamicRequest();

    boolean isEnded();

    SingleRequestTestResult setDynamicRequest(boolean isDynamicRequest);

    boolean isLocalRequest();

    SingleRequestTestResult setLocalRequest(boolean isLocalRequest);

    SingleRequestTestResult refreshParentState(ExecutionStateStore.RunType runType, boolean fireEvent);

    Maybe<SingleRequestTryTestResult> getLastNonSkippedTry();

    boolean isRetryEnabled();

    int getCurrentTryBaseOneRetryIndex();

    SingleRequestTestResult setCurrentTryBaseOneRetryIndex(int currentTryIndex);

    boolean isRequestInvalid();

    SingleRequestTestResult setRequestInvalid(boolean invalidRequest);
}
