/*
 * Holds the result of running a container entity: its own state, its child results (containers or
 * single requests), its names and timing, and its run statistics, mostly set through chained
 * setters. refreshState recomputes this container's state from the distinct states of its
 * children, using the policy attached to the entity's type. When the container turns terminal it
 * fires the end event to the shared ExecutionStateStore, then repeats on the parent, so a change
 * ripples up to the root. The entity must be set before refreshState, computeNameAndFullName or
 * matches, since each of them dereferences it. The counting methods and walk recurse through child
 * containers depth first.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContainerTestResultImpl implements ContainerTestResult {
    /**
     * Starts as InProgress in the constructor; it is overwritten by refreshState or by the store's
     * invalidation.
     */
    private State state;
    /**
     * Final and owned by this object: setTestResults copies into it instead of replacing it, while
     * getTestResults hands out this live list, so callers' edits change the container directly.
     */
    private final List<TestResult> testResults = new ArrayList<>();
    private String name;
    private String fullName;
    private ContainerTestResult parent;
    private EntityTo entity;
    private long elapsedTime = 0;
    /**
     * Shared store that receives the container-ended event; its index method is also what attaches
     * runStatistics.
     */
    private final ExecutionStateStore executionStateStore;
    /**
     * Attached by ExecutionStateStore.index and set to null when the container is invalidated;
     * refreshState calls onEnd on it when it fires the end event.
     */
    private ExecutionStateStore.RunStatistics runStatistics;


    public ContainerTestResultImpl(ExecutionStateStore executionStateStore) {
        this.executionStateStore = executionStateStore;
        this.state = State.InProgress;
    }


    @Override
    public State getState() {
        return state;
    }

    @Override
    public ContainerTestResultImpl setState(State state) {
        this.state = state;
        return this;
    }

    @Override
    public List<TestResult> getTestResults() {
        return testResults;
    }

    @Override
    public <T extends TestResult> ContainerTestResultImpl setTestResults(List<T> testResults) {
        // Clearing and then adding keeps the same list instance, so references obtained earlier
        // from getTestResults stay current.
        this.testResults.clear();
        this.testResults.addAll(testResults);
        return this;
    }

    @Override
    public <T extends TestResult> ContainerTestResultImpl addTestResult(T testResult) {
        testResults.add(testResult);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ContainerTestResultImpl setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public ContainerTestResultImpl setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    @Override
    public ContainerTestResult getParent() {
        return parent;
    }

    @Override
    public ContainerTestResult setParent(ContainerTestResult parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public EntityTo getEntity() {
        return entity;
    }

    @Override
    public ContainerTestResult setEntity(EntityTo entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public ContainerTestResult setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    @Override
    public void refreshState(ExecutionStateStore.RunType runType, boolean fireEvent) {
        // Captured before recomputing, so the end event fires only on the transition from
        // non-terminal to terminal and not on every refresh of an already finished container.
        final State originalState = getState();

        // Only distinct child states reach the policy; e.g. children Ok, Ok, InProgress become the
        // set {Ok, InProgress}, so the policy cannot weigh counts.
        final Set<State> states = Sequence.of(testResults)
                .map(new Function<TestResult, State>() {
                    @Override
                    public State apply(TestResult testResult) {
                        return testResult.getState();
                    }
                })
                .toSet();

        final ContainerStateComputationPolicy containerStateComputationPolicy =
                getEntity().getType().containerStateComputationPolicy;
        final State newState = containerStateComputationPolicy.computeContainerState(states);
        setState(newState);

        // Checked apart from the policy result: a policy may report a terminal state while some
        // children are still running, and that only counts as the end when the policy is
        // STOP_ON_FAILURE.
        final boolean allChildrenAchieved = Sequence.of(testResults).all(new Predicate<TestResult>() {
            @Override
            public boolean test(TestResult childTestResult) {
                return childTestResult.getState().isTerminal;
            }
        });

        // Example: a container going from InProgress to a terminal state while one child is still
        // InProgress is treated as ended only under STOP_ON_FAILURE.
        final boolean isContainerTerminated =
                !originalState.isTerminal && newState.isTerminal &&
                        (allChildrenAchieved || containerStateComputationPolicy == ContainerStateComputationPolicy.STOP_ON_FAILURE);

        // With fireEvent false the state is still updated and still propagates upward, but no end
        // is recorded in runStatistics and no container-ended handlers are notified.
        if (isContainerTerminated && fireEvent) {
            runStatistics.onEnd(state);
            executionStateStore.onContainerEnded(this, runType);
        }

        // Recursion climbs to the root, each ancestor recomputing from its own children, so one
        // leaf change can end several nested containers in a single call, innermost first.
        if (parent != null) {
            parent.refreshState(runType, fireEvent);
        }
    }

    @Override
    public int computeNumberOfDynamicRequests() {
        // Sums recursively: a child container contributes its own subtree count, and any other
        // child is cast to SingleRequestTestResult and counts 1 if dynamic, so a child of another
        // TestResult type would throw ClassCastException. An empty container yields the seed 0.
        return Sequence.of(testResults)
                .reduce(new BiFunction<Integer, TestResult, Integer>() {
                    @Override
                    public Integer apply(Integer seed, TestResult testResult) {
                        if (testResult instanceof ContainerTestResult) {
                            return seed + ((ContainerTestResult) testResult).computeNumberOfDynamicRequests();
                        }
                        return seed + (((SingleRequestTestResult) testResult).isDynamicRequest() ? 1 : 0);
                    }
                }, 0);
    }

    @Override
    public int computeNumberOfLocalRequests() {
        // Same recursion as computeNumberOfDynamicRequests but counting isLocalRequest; e.g. a
        // container holding one local request and a sub-container with two local requests returns
        // 3.
        return Sequence.of(testResults)
                .reduce(new BiFunction<Integer, TestResult, Integer>() {
                    @Override
                    public Integer apply(Integer seed, TestResult testResult) {
                        if (testResult instanceof ContainerTestResult) {
                            return seed + ((ContainerTestResult) testResult).computeNumberOfLocalRequests();
                        }
                        return seed + (((SingleRequestTestResult) testResult).isLocalRequest() ? 1 : 0);
                    }
                }, 0);
    }

    @Override
    public void setRunStatistics(ExecutionStateStore.RunStatistics runStatistics) {
        this.runStatistics = runStatistics;
    }

    @Override
    public ExecutionStateStore.RunStatistics getRunStatistics() {
        return runStatistics;
    }

    @Override
    public ContainerTestResult computeNameAndFullName() {
        // Overwrites any values given through setName and setFullName, deriving both from the
        // entity.
        this.name = this.entity.getName();
        this.fullName = EntityUtils.generateDottedName(this.entity);

        return this;
    }

    @Override
    public ContainerTestResult walk(final Consumer<TestResult> visitor) {
        // Pre-order traversal: the visitor sees this container before any child, and each child's
        // own walk handles the deeper levels.
        visitor.consume(this);

        Sequence.of(testResults).each(new BiConsumer<TestResult, Integer>() {
            @Override
            public void consume(TestResult child, Integer index) {
                child.walk(visitor);
            }
        });

        return this;
    }

    @Override
    public boolean matches(EntityTo entity) {
        // Matching is by id only, so two entity objects with the same id match the same result.
        return matches(entity.getId());
    }

    @Override
    public boolean matches(String entityId) {
        return Objects.equals(entityId, getEntity().getId());
    }


}
