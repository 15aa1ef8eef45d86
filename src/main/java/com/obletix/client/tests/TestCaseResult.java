/*
 * Result of one test case: its state, a list of TestResult items, and a short and full name; every
 * setter returns TestCaseResult so calls can chain.
 */
package com.obletix.client.tests;

import java.util.List;

public interface TestCaseResult {

    TestResult.State getState();

    TestCaseResult setState(TestResult.State state);

    List<TestResult> getTestResults();

    TestCaseResult setTestResults(List<TestResult> testResults);

    String getName();

    TestCaseResult setName(String name);

    String getFullName();

    TestCaseResult setFullName(String fullName);
}
