/*
 * Wraps an AssertionTo to record how it fared. Every AssertionTo accessor forwards to the wrapped
 * assertion, so setters here change that object, while the state, messages and the evaluated path,
 * evaluated value and actual value live only in the wrapper. Messages keep insertion order and
 * drop duplicates through the equals and hashCode of AssertionResultMessage. The nested State enum
 * ranks outcomes by severity and maps each one to a TestResult.State, and getPrimaryState uses
 * that ranking to reduce many results to one.
 */
package com.obletix.client.tests.asserts;

import com.obletix.client.function.Function;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class AssertionResultTo implements AssertionTo {

    public static final String ASSERTION_PATH_STATUS_MESSAGE = "message";
    public static final String ASSERTION_PATH_STATUS_CODE = "code";
    public static final String ASSERTION_PATH_RESPONSE_BODY_CONTENT = "content";
    public static final String ASSERTION_PATH_RESPONSE_BODY_LENGTH = "length";
    public static final String ASSERTION_PATH_RESPONSE_LATENCY = "latency";
    private final AssertionTo assertion;
    /**
     * Insertion-ordered set: adding the same state and text twice keeps one entry, since
     * AssertionResultMessage compares by both fields.
     */
    private final Collection<AssertionResultMessage> messages = new LinkedHashSet<>();
    /**
     * Null until set; getPrimaryState must drop results whose state is null, because the state
     * comparator throws on null.
     */
    private State state;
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

    public final AssertionTo getAssertion() {
        return assertion;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the live set, not a copy, so additions made through it are kept.
     */
    public Collection<AssertionResultMessage> getMessages() {
        return messages;
    }

    /**
     * Builds a new set on each call, holding only the messages whose state is the given one; for
     * example, messages Failure a, Warning b and Failure c asked for Failure give a and c, in that
     * order.
     */
    public Collection<AssertionResultMessage> getMessages(State state) {
        final Collection<AssertionResultMessage> messagesByState = new LinkedHashSet<>();
        for (AssertionResultMessage message : messages) {
            if (message.state == state) {
                messagesByState.add(message);
            }
        }
        return messagesByState;
    }

    public void addFailureMessage(String message) {
        this.messages.add(new AssertionResultMessage(State.Failure, message));
    }

    public void addErrorMessage(String message) {
        this.messages.add(new AssertionResultMessage(State.Error, message));
    }

    public void addWarningMessage(String message) {
        this.messages.add(new AssertionResultMessage(State.Warning, message));
    }

    /**
     * @return the evaluated path
     */
    public String getEvaluatedPath() {
        return evaluatedPath;
    }

    public void setEvaluatedPath(String evaluatedPath) {
        this.evaluatedPath = evaluatedPath;
    }

    /**
     * @return the evaluated value
     */
    public String getEvaluatedValue() {
        return evaluatedValue;
    }

    public void setEvaluatedValue(String evaluatedValue) {
        this.evaluatedValue = evaluatedValue;
    }

    /**
     * @return the value actually returned by the target
     */
    public String getActualValue() {
        return actualValue;
    }

    /**
     * Unlike the other setters, returns this so it can chain right after construction.
     */
    public AssertionResultTo setActualValue(String actualValue) {
        this.actualValue = actualValue;
        return this;
    }

    /**
     * Outcome of one assertion; testResultState is what it counts as at test level, with Warning
     * counting as Ok.
     */
    public enum State {
        Ok(TestResult.State.Ok),
        Failure(TestResult.State.Failure),
        Error(TestResult.State.Failure),
        Warning(TestResult.State.Ok);

        /**
         * Severity order, most severe first; the comparator ranks by index in this list, so a new
         * constant must be added here or comparing it throws.
         */
        private static final List<State> ORDERED_STATES = Arrays.asList(
                State.Error,
                State.Failure,
                State.Warning,
                State.Ok);

        public final TestResult.State testResultState;

        State(TestResult.State testResultState) {
            this.testResultState = testResultState;
        }

        /**
         * Returns a new comparator on each call; it throws RuntimeException for any state not in
         * ORDERED_STATES, null included, and otherwise sorts Error before Failure before Warning
         * before Ok.
         */
        public static Comparator<State> getStateComparator() {
            return new Comparator<State>() {
                @Override
                public int compare(State state1, State state2) {
                    if (!ORDERED_STATES.contains(state1)) {
                        throw new RuntimeException("State " + state1 + " is not in the ordered list of states.");
                    }
                    if (!ORDERED_STATES.contains(state2)) {
                        throw new RuntimeException("State " + state2 + " is not in the ordered list of states.");
                    }
                    return Integer.compare(ORDERED_STATES.indexOf(state1), ORDERED_STATES.indexOf(state2));
                }
            };
        }
    }

    /**
     * Reduces results to the most severe state: null results and null states are dropped first,
     * since the comparator throws on null, then the states are sorted by severity and the first
     * wins, with defaultState when none remain. Example: Ok, null, Warning and Failure sort to
     * Failure, Warning, Ok and give Failure; an empty list gives defaultState.
     */
    public static State getPrimaryState(List<AssertionResultTo> assertionResults, AssertionResultTo.State defaultState) {
        List<AssertionResultTo.State> orderedStates = Sequence.of(assertionResults).omitNulls()
                .map(new Function<AssertionResultTo, AssertionResultTo.State>() {
                    @Override
                    public AssertionResultTo.State apply(AssertionResultTo assertionResult) {
                        return assertionResult.getState();
                    }
                }).omitNulls().toList();
        Collections.sort(orderedStates, AssertionResultTo.State.getStateComparator());
        return Iterables.getFirst(orderedStates).orElse(defaultState);
    }

    /**
     * A message attached to an assertion result, with its state
     */
    public static class AssertionResultMessage {

        /**
         * Both fields feed equals and hashCode, so they must not change while the message sits in
         * a hash-based set such as messages.
         */
        public State state;
        public String message;

        AssertionResultMessage(State state, String message) {
            this.state = state;
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AssertionResultMessage that = (AssertionResultMessage) o;

            return state == that.state && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            int result = state != null ? state.hashCode() : 0;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }
    }
}
