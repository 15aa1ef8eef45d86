/*
 * Records the outcome of evaluating one assertion and wraps the assertion's definition. Every
 * AssertionTo getter and setter forwards to the wrapped assertion, so edits made through this
 * object change that assertion. Alongside it, the class keeps a state, de-duplicated messages
 * tagged by state, thrown errors, and the evaluated path, evaluated value and actual value.
 * getPrimaryState reduces many results to the most severe state using a fixed ordering.
 */
package com.obletix.client.tests.asserts;

import com.obletix.client.function.Function;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Represents the actual results of executing a assertion.
 */
public class AssertionResultTo implements AssertionTo {
    /**
     * Starts at None until an evaluation sets it; reset returns it to None.
     */
    private AssertionState assertionState = AssertionState.None;
    private final AssertionTo assertion;
    /**
     * A LinkedHashSet keeps insertion order and, through AssertionResultMessage.equals, drops a
     * message added twice with the same state and text.
     */
    private final Collection<AssertionResultMessage> messages = new LinkedHashSet<>();
    private final List<Throwable> errors = new ArrayList<>();
    private String evaluatedPath;
    private String evaluatedValue;
    private String actualValue;

    public AssertionResultTo(AssertionTo assertion) {
        this.assertion = assertion;
    }

    @Override
    public Boolean isEnabled() {
        return assertion.isEnabled();
    }

    @Override
    public void setEnabled(Boolean enabled) {
        assertion.setEnabled(enabled);
    }

    @Override
    public Subject getSubject() {
        return assertion.getSubject();
    }

    @Override
    public void setSubject(Subject subject) {
        assertion.setSubject(subject);
    }

    @Override
    public String getPath() {
        return assertion.getPath();
    }

    @Override
    public void setPath(String path) {
        assertion.setPath(path);
    }

    @Override
    public Comparison getComparison() {
        return assertion.getComparison();
    }

    @Override
    public void setComparison(Comparison comparison) {
        assertion.setComparison(comparison);
    }

    @Override
    public String getValue() {
        return assertion.getValue();
    }

    @Override
    public void setValue(String value) {
        assertion.setValue(value);
    }

    /**
     * Returns the wrapped definition itself, the same object that every forwarding accessor reads
     * and writes.
     */
    public final AssertionTo getAssertion() {
        return assertion;
    }

    public AssertionState getAssertionState() {
        return assertionState;
    }

    public void setAssertionState(AssertionState assertionState) {
        this.assertionState = assertionState;
    }

    /**
     * Returns the live set, so callers that add to it change this result.
     */
    public Collection<AssertionResultMessage> getMessages() {
        return messages;
    }

    /**
     * Copies into a new insertion-ordered set the messages whose state is the given one, compared
     * with ==. Later changes to this result do not affect the returned set.
     */
    public Collection<AssertionResultMessage> getMessages(AssertionState assertionState) {
        Collection<AssertionResultMessage> messagesByState = new LinkedHashSet<>();
        for (AssertionResultMessage message : messages) {
            if (message.assertionState == assertionState) {
                messagesByState.add(message);
            }
        }
        return messagesByState;
    }

    public void addFailureMessage(String message) {
        messages.add(new AssertionResultMessage(AssertionState.Failure, message));
    }

    public void addErrorMessage(String message) {
        messages.add(new AssertionResultMessage(AssertionState.Error, message));
    }

    public void addWarningMessage(String message) {
        messages.add(new AssertionResultMessage(AssertionState.Warning, message));
    }

    public String getEvaluatedPath() {
        return evaluatedPath;
    }

    public void setEvaluatedPath(String evaluatedPath) {
        this.evaluatedPath = evaluatedPath;
    }

    public String getEvaluatedValue() {
        return evaluatedValue;
    }

    public void setEvaluatedValue(String evaluatedValue) {
        this.evaluatedValue = evaluatedValue;
    }

    public String getActualValue() {
        return actualValue;
    }

    public AssertionResultTo setActualValue(String actualValue) {
        this.actualValue = actualValue;
        return this;
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    public AssertionResultTo addError(Throwable error) {
        errors.add(error);
        return this;
    }

    /**
     * Clears the evaluated path, evaluated value and actual value, and sets the state back to
     * None. Messages and errors are kept, and the wrapped assertion is untouched.
     */
    public void reset() {
        setActualValue(null);
        setAssertionState(AssertionState.None);
        setEvaluatedPath(null);
        setEvaluatedValue(null);
    }

    /**
     * Each assertion state maps to a test result state: Error is reported as Failure, and Warning
     * is reported as Ok.
     */
    public enum AssertionState {
        Ok(TestResult.State.Ok),
        Failure(TestResult.State.Failure),
        Error(TestResult.State.Failure),
        Warning(TestResult.State.Ok),
        None(TestResult.State.None);

        /**
         * Severity order used by the comparator, most severe first: Error, Failure, Warning, Ok,
         * None.
         */
        private static final List<AssertionState> ORDERED_ASSERTION_STATES;

        static {
            ORDERED_ASSERTION_STATES = Arrays.asList(Error, Failure, Warning, Ok, None);
        }

        public final TestResult.State testResultState;

        AssertionState(TestResult.State testResultState) {
            this.testResultState = testResultState;
        }

        /**
         * Orders states by their index in ORDERED_ASSERTION_STATES, so an ascending sort puts
         * Error first. For example, compare(Warning, Failure) is positive because the indexes are
         * 2 and 1. A null argument is not in the list and raises a RuntimeException.
         */
        public static Comparator<AssertionState> getStateComparator() {
            return new Comparator<AssertionState>() {
                @Override
                public int compare(AssertionState assertionState1, AssertionState assertionState2) {
                    if (!ORDERED_ASSERTION_STATES.contains(assertionState1)) {
                        throw new RuntimeException("State " + assertionState1 + " is not in the ordered list of states.");
                    }
                    if (!ORDERED_ASSERTION_STATES.contains(assertionState2)) {
                        throw new RuntimeException("State " + assertionState2 + " is not in the ordered list of states.");
                    }
                    return Integer.compare(ORDERED_ASSERTION_STATES.indexOf(assertionState1), ORDERED_ASSERTION_STATES.indexOf(assertionState2));
                }
            };
        }
    }

    /**
     * Equality and hash use both the state and the text, so the owning set keeps one entry per
     * pair.
     */
    public static class AssertionResultMessage {
        public AssertionState assertionState;
        public String message;

        /**
         * The constructor is package-private, so code outside this package gets messages only
         * through the add methods.
         */
        AssertionResultMessage(AssertionState assertionState, String message) {
            this.assertionState = assertionState;
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AssertionResultMessage that = (AssertionResultMessage) o;

            return assertionState == that.assertionState && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            // Null-safe hash that combines state and text with the 31 multiplier, consistent with
            // equals.
            int result = assertionState != null ? assertionState.hashCode() : 0;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }
    }

    /**
     * Drops null results and null states, sorts the remaining states by severity, and returns the
     * first, or the default when none remain. For example, states [Ok, Warning, Failure] give
     * Failure, and an empty list gives defaultAssertionState.
     */
    public static AssertionState getPrimaryState(List<AssertionResultTo> assertionResults,
                                                 AssertionState defaultAssertionState) {
        List<AssertionState> orderedAssertionStates = Sequence.of(assertionResults)
                .omitNulls()
                .map(new Function<AssertionResultTo, AssertionState>() {
                    @Override
                    public AssertionState apply(AssertionResultTo assertionResult) {
                        return assertionResult.getAssertionState();
                    }
                })
                .omitNulls()
                .toList();
        Collections.sort(orderedAssertionStates, AssertionState.getStateComparator());

        return Iterables.getFirst(orderedAssertionStates).orElse(defaultAssertionState);
    }
}
