/*
 * Declares a test result that holds a list of child test results, counts its dynamic and local
 * requests, and stores run statistics. refreshState takes a run type and a flag for firing an
 * event.
 */
package com.obletix.client.tests;

import com.obletix.client.model.EntityTo;
import com.obletix.client.tests.impl.ExecutionStateStore;

import java.util.List;

public interface ContainerTestResult extends TestResult<ContainerTestResult, EntityTo> {
    List<TestResult> getTestResults();

    <T extends TestResult> ContainerTestResult setTestResults(List<T> testResults);

    <T extends TestResult> ContainerTestResult addTestResult(T testResult);

    void refreshState(ExecutionStateStore.RunType runType, boolean fireEvent);

    int computeNumberOfDynamicRequests();

    int computeNumberOfLocalRequests();

    void setRunStatistics(ExecutionStateStore.RunStatistics runStatistics);

    ExecutionStateStore.RunStatistics getRunStatistics();
}
