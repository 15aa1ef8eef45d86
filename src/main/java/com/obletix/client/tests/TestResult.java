/*
 * Declares the common contract of the result tree. It is self-typed through T so that setters
 * chain on the concrete type, and each result carries an entity E, a parent container, a name and
 * full name, and the elapsed time. It also defines the State values each result carries and the
 * policies that reduce a set of child states to one container state.
 */
package com.obletix.client.tests;

import com.obletix.client.function.Consumer;
import com.obletix.client.model.EntityTo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public interface TestResult<T extends TestResult, E extends EntityTo> {
    State getState();

    T setState(State state);

    String getName();

    T setName(String name);

    String getFullName();

    T setFullName(String fullName);

    ContainerTestResult getParent();

    T setParent(ContainerTestResult parent);

    E getEntity();

    T setEntity(E entity);

    long getElapsedTime();

    T setElapsedTime(long elapsedTime);

    T computeNameAndFullName();

    T walk(Consumer<TestResult> resultConsumer);

    boolean matches(EntityTo expectedEntity);

    boolean matches(String entityUuid);

    enum ContainerStateComputationPolicy {
        AT_LEAST_ONE_SUCCESS(State.Failure, Arrays.asList(
                State.Ok, State.Aborted, State.Skipped, State.Error)),
        IN_PROGRESS_OVER_FAILURE(State.Ok, Arrays.asList(
                State.Aborted, State.InProgress, State.Failure, State.Error)),
        STOP_ON_FAILURE(State.Ok, Arrays.asList(
                State.Aborted, State.Failure, State.Error, State.InProgress, State.Skipped));

        private final State defaultState;
        private final List<State> orderedTerminalStates;

        ContainerStateComputationPolicy(State defaultState, List<State> orderedTerminalStates) {
            this.defaultState = defaultState;
            this.orderedTerminalStates = orderedTerminalStates;
        }

        /**
         * Returns the first state in this policy's ordered list that is found in the set, or the
         * default when none is found. For example, STOP_ON_FAILURE with {Ok, Failure, Skipped}
         * yields Failure because Failure comes before Skipped, and an empty set yields Ok.
         */
        public State computeContainerState(Set<State> setOfStates) {
            for (State orderedTerminalState : orderedTerminalStates) {
                if (setOfStates.contains(orderedTerminalState)) {
                    return orderedTerminalState;
                }
            }
            return defaultState;
        }
    }

    enum State {
        Aborted(true, false, false, "Aborted"),
        InProgress(false, false, false, "In progress"),
        Error(true, true, false, "Error"),
        Failure(true, true, true, "Failure"),
        Ok(true, true, true, "Success"),
        None(false, false, false, ""),
        Invalidated(true, true, true, "Invalidated"),
        Skipped(true, false, false, "Skipped");

        /**
         * isTerminal is false only for InProgress and None. wasSent is also false for Aborted and
         * Skipped. hasResponse is false in those four cases and also for Error.
         */
        public final boolean isTerminal;
        public final boolean wasSent;
        public final boolean hasResponse;
        public final String displayName;

        State(boolean isTerminal, boolean wasSent, boolean hasResponse, String displayName) {
            this.isTerminal = isTerminal;
            this.wasSent = wasSent;
            this.hasResponse = hasResponse;
            this.displayName = displayName;
        }
    }
}
