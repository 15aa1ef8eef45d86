/*
 * Holds the outcome of a test scenario: its state, its name and dotted full name, and the ordered
 * list of per-request results. Setters return this so a result can be built in one chained
 * expression, and the state stays null until it is set.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.tests.TestCaseResult;
import com.obletix.client.tests.TestResult;

import java.util.ArrayList;
import java.util.List;

public class TestCaseResultImpl implements TestCaseResult {

    private TestResult.State state;
    private List<TestResult> testResults;
    private String name;
    private String fullName;

    /**
     * The list is created here so callers can add results through getTestResults() right away,
     * without calling setTestResults.
     */
    public TestCaseResultImpl() {
        this.testResults = new ArrayList<TestResult>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestResult.State getState() {
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestCaseResultImpl setState(TestResult.State state) {
        this.state = state;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TestResult> getTestResults() {
        return testResults;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestCaseResultImpl setTestResults(List<TestResult> testResults) {
        // Keeps the given list itself, so later changes to that list show here.
        this.testResults = testResults;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TestCaseResultImpl setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public TestCaseResultImpl setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }
}
