/*
 * Runs saved test entities as HTTP calls: a single request, or a tree of containers, scenarios and
 * requests flattened into tasks on a task queue. Each request is first turned into an effective
 * request, validated, then sent once per try, with a delay between retries. Each response is
 * persisted and judged by its status code or its assertions. Progress, elapsed time and results go
 * to the ExecutionStateStore. Both entry points share the mutable abort, skip, run-type, delay and
 * HTTP-call fields with abort(), and reset the abort and skip flags when the run's promise
 * settles.
 */
package com.obletix.client.tests.impl;

import static com.obletix.client.async.Promises.all;
import static com.obletix.client.async.Promises.voidPromise;
import static com.obletix.client.utils.AssertionUtils.mapToAssertionResultTos;
import static com.obletix.client.utils.StringUtils.format;
import static com.obletix.client.utils.StringUtils.joiner;
import static com.obletix.client.utils.TaskQueue.TaskConfiguration.newTaskConfiguration;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Executor;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.function.Supplier;
import com.obletix.client.log.LogService;
import com.obletix.client.log.LogService.Severity;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.model.impl.RetryConfigurationImpl;
import com.obletix.client.net.http.HttpClient;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.HttpStatusCodeRange;
import com.obletix.client.net.http.RequestExecutionPersister;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.request.RetryConfiguration;
import com.obletix.client.script.impl.ExpressionRequestEvaluator;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.SingleRequestTryTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.tests.asserts.AssertionEngine;
import com.obletix.client.tests.asserts.AssertionResultTo;
import com.obletix.client.tests.asserts.AssertionResultTo.AssertionResultMessage;
import com.obletix.client.tests.asserts.AssertionResultTo.AssertionState;
import com.obletix.client.tests.asserts.AssertionTo;
import com.obletix.client.tests.impl.ExecutionStateStore.RunType;
import com.obletix.client.utils.DateUtils;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.HttpUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.TaskQueue;
import com.obletix.client.utils.TaskQueue.TaskConfiguration;
import com.obletix.client.utils.Timer;
import com.obletix.client.utils.Timer.TimerRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class TestRunner {

    /**
     * Only assertions in these states can change a try's state; evaluateAssertions ignores every
     * other assertion state when folding results into the try.
     */
    private static final List<AssertionState> ASSERTION_STATES_THAT_CONTAMINATE_REQUEST_STATE = Arrays
            .asList(AssertionState.Error, AssertionState.Failure, AssertionState.Ok);
    /**
     * Format template with a single %s placeholder for the number of tries.
     */
    static final String MESSAGE_TEMPLATE_REQUEST_UNSUCCESSFUL_AFTER_N_TRIES = "The request did not succeed after %s tries.";

    /**
     * Runner-level queue that receives the planned tasks of run(); both entry points empty it when
     * their promise settles.
     */
    private final TaskQueue taskQueue;
    private final HttpClient httpClient;
    private final RequestExecutionPersister requestExecutionPersister;
    private final ExpressionRequestEvaluator expressionRequestEvaluator;
    private final AssertionEngine assertionEngine;
    private final EnvironmentsDao environmentsDao;
    private final ExecutionStateStore executionStateStore;
    private final LogService logService;
    private final Severity severity;

    /**
     * Set by startElapsedTimeTimer and read by the timer callback to compute the elapsed time of
     * the current result.
     */
    private long startTime;
    /**
     * Replaced on each timer start after cancelling the previous one, and cancelled when a run
     * settles or on abort.
     */
    private TimerRegistration elapsedTimeTimerRegistration;
    private TestResult currentTestResult;

    /**
     * Set by abort() and read by every try that has not yet run, so the remaining work turns into
     * Aborted or Skipped tries; cleared only when the whole run settles.
     */
    private boolean isAborting;
    /**
     * Once one try has been recorded as Aborted, this makes later tries Skipped instead of
     * Aborted, so only one try per abort carries the Aborted state.
     */
    private boolean isSkipping;
    /**
     * DRAFT for runRequestDontHonorRetry and DB for run(); passed to every store notification and
     * used to decide whether assertions are reloaded from the repository.
     */
    private RunType runType;
    /**
     * Latest retry-delay deferred, kept so abort() can resolve it and end the wait at once.
     */
    private DeferredImpl<Void> delayDeferred;
    /**
     * Latest HTTP call, kept so abort() can reject it after the client reports that it aborted.
     */
    private Promise<HttpClientResultTo> httpCallPromise;

    protected TestRunner(HttpClient httpClient, RequestExecutionPersister requestExecutionPersister, AssertionEngine assertionEngine, EnvironmentsDao environmentsDao, ExecutionStateStore executionStateStore, LogService logService, Severity severity, ExpressionRequestEvaluator expressionRequestEvaluator) {
        // Each runner owns its queue; scenarios and requests create their own nested queues at run
        // time.
        this.taskQueue = TaskQueue.newTaskQueue("TEST RUNNER", logService, severity);
        this.httpClient = httpClient;
        this.assertionEngine = assertionEngine;
        this.environmentsDao = environmentsDao;
        this.executionStateStore = executionStateStore;
        this.logService = logService;
        this.severity = severity;
        this.expressionRequestEvaluator = expressionRequestEvaluator;
        this.requestExecutionPersister = requestExecutionPersister;
    }

    /**
     * Runs one request once as a DRAFT run, ignoring its retry configuration: it marks the request
     * running, starts its result and the elapsed timer, computes the effective request, validates
     * it, and sends it as try 1 of 1 unless validation failed. It calls no task queue; the
     * returned promise settles after the store has been told that the request ended and the shared
     * flags are reset.
     */
    public Promise<Void> runRequestDontHonorRetry(final HttpRequestTo request, final RepositoryDao repositoryDao) {
        this.runType = RunType.DRAFT;
        this.executionStateStore.setEntityRunning(request);
        final SingleRequestTestResult requestResult = new SingleRequestTestResultImpl().setEntity(request).computeNameAndFullName();
        this.currentTestResult = requestResult;
        // Starts any ancestors still in state None before the request itself is reported as
        // started.
        startAndNotifyParentRecursivelyIfRequired(requestResult, runType);
        executionStateStore.onRequestStarted(requestResult, runType);
        startElapsedTimeTimer(currentTestResult);

        final Holder<EffectiveHttpRequestTo> effectiveRequestHolder = Holder.empty();
        return expressionRequestEvaluator.effective(request, repositoryDao).assignTo(effectiveRequestHolder).map(new Function<EffectiveHttpRequestTo, EffectiveHttpRequestTo>() {
            @Override
            public EffectiveHttpRequestTo apply(EffectiveHttpRequestTo effectiveRequest) {
                // The effective request is stored on the result before validation, because
                // validateRequestAndMarkAsInvalid reads it from there.
                requestResult.setDynamicRequest(effectiveRequest.isDynamic());
                requestResult.setLocalRequest(effectiveRequest.isLocal());
                requestResult.setEffectiveRequest(effectiveRequest);
                return effectiveRequest;
            }
        }).flatMap(new Function<EffectiveHttpRequestTo, Promise<Void>>() {
            @Override
            public Promise<Void> apply(EffectiveHttpRequestTo effectiveRequest) {
                // An invalid request already gets an Error try with display index 1 here, so no
                // second try is made for it.
                validateRequestAndMarkAsInvalid(requestResult);

                if (requestResult.isRequestInvalid()) {
                    return voidPromise();
                }

                // Passing 1 and 1 makes this the last try, so the parent is updated when it
                // completes; false means no earlier success is assumed.
                return runSingleRequestOnceIfStateIsNotOk(1, 1, repositoryDao, effectiveRequest, requestResult, false);
            }
        }).doFinally(new Consumer<Deferred<Void>>() {
            @Override
            public void consume(Deferred<Void> value) {
                // Runs on success and on rejection alike, so the store always sees the end of the
                // request and the timer never keeps ticking.
                executionStateStore.onRequestEnded(requestResult, runType);
                executionStateStore.setEntityRunning(null);
                elapsedTimeTimerRegistration.cancel();
                taskQueue.empty();
                // Resetting the flags matters: if they stayed set after an abort, every try of the
                // next run would be Aborted or Skipped at once.
                isAborting = isSkipping = false;
            }
        });
    }

    /**
     * Runs an entity tree as a DB run: it sorts the tree, drops earlier results, plans tasks and
     * queues them, then resolves when every queued task has settled. A single request yields one
     * task; any other root is flattened by planContainerRun into an ordered task list.
     */
    public Promise<Void> run(EntityTreeNode treeNode, RepositoryDao repositoryDao, EnvironmentTo environment) {
        if (treeNode == null) {
            throw new IllegalArgumentException("Cannot run null");
        }

        executionStateStore.setEntityRunning(treeNode.entity);
        runType = RunType.DB;
        // Sorting happens before planning, so tasks are created and queued in sorted order.
        treeNode.recursiveSortChildren();
        // Old results and last responses of the whole tree are cleared so the new run does not
        // show stale data.
        executionStateStore.recursiveCleanAndDropLastResponse(treeNode, repositoryDao);
        boolean isRunningSingleRequest = treeNode.entity.getType() == EntityTo.Type.Request;

        List<Promise<Void>> promises = new ArrayList<>();
        final TestResult testResult;
        if (isRunningSingleRequest) {
            HttpRequestTo request = (HttpRequestTo) treeNode.entity;
            final SingleRequestTestResult singleRequestTestResult = new SingleRequestTestResultImpl().setEntity(request).computeNameAndFullName();
            testResult = singleRequestTestResult;
            // This request result has no parent, so shouldSkipRequest is false for it and no
            // container is started.
            promises.add(taskQueue.addToQueue(planSingleRequestRun(singleRequestTestResult, repositoryDao)));
        } else {
            // This result drives the elapsed-time timer and currentTestResult; planContainerRun
            // builds its own results for the same node, and those are the ones indexed and
            // updated.
            testResult = new ContainerTestResultImpl(executionStateStore).setState(TestResult.State.None).setEntity(treeNode.entity).computeNameAndFullName();
            // Each planned task is queued in planning order, which puts every container's end task
            // after the tasks of its children.
            promises.addAll(Sequence.of(planContainerRun(treeNode, repositoryDao, environment)).map(new Function<TaskConfiguration<Void>, Promise<Void>>() {
                @Override
                public Promise<Void> apply(TaskConfiguration<Void> taskConfiguration) {
                    return taskQueue.addToQueue(taskConfiguration);
                }
            }).toList());
        }
        startElapsedTimeTimer(testResult);
        currentTestResult = testResult;
        // Reports once right away, so the elapsed time is shown before the first timer tick.
        executionStateStore.onElapsedTimeUpdated(testResult, runType);

        // No onRequestEnded is sent here, since each request's own doFinally in
        // runSingleRequestHonorRetry already sends it.
        return Promises.all(promises).castToVoidPromise().doFinally(new Consumer<Deferred<Void>>() {
            @Override
            public void consume(Deferred<Void> whatever) {
                executionStateStore.setEntityRunning(null);
                elapsedTimeTimerRegistration.cancel();
                taskQueue.empty();
                isAborting = isSkipping = false;
            }
        });
    }

    /**
     * Stops the current run: the flag turns every pending try into Aborted or Skipped, a pending
     * retry delay is resolved so the waiting try proceeds at once and sees the flag, and an
     * in-flight HTTP call is rejected with PromiseAbortedException, which
     * runSingleRequestOnceIfStateIsNotOk records as Aborted.
     */
    public void abort() {
        isAborting = true;
        elapsedTimeTimerRegistration.cancel();
        // The state check keeps a deferred that has already succeeded from being resolved again.
        if (delayDeferred != null && delayDeferred.getState() != Deferred.State.SUCCESS) {
            delayDeferred.resolve();
        }

        if (httpClient.abort()) {
            // Rejection happens only when the client reports that it aborted a call.
            httpCallPromise.getDeferred().reject(new PromiseAbortedException());
        }
    }

    /**
     * Records the start time and schedules a callback with a one-second period that writes the
     * elapsed time into the given result and notifies the store; for example, a start at 10 000 ms
     * and a callback at 13 000 ms give 3 000 ms.
     */
    private void startElapsedTimeTimer(final TestResult testResult) {
        startTime = new Date().getTime();
        // Cancelling the old registration keeps a single timer updating the elapsed time, even
        // when a run starts without the previous one having settled.
        if (elapsedTimeTimerRegistration != null) {
            elapsedTimeTimerRegistration.cancel();
        }
        elapsedTimeTimerRegistration = Timer.TIMER.schedule(new Executor() {
            @Override
            public void execute() {
                testResult.setElapsedTime(new Date().getTime() - startTime);
                executionStateStore.onElapsedTimeUpdated(testResult, runType);
            }
        }, DateUtils.ONE_SECOND_IN_MS);
    }

    /**
     * Flattens the tree depth-first into an ordered task list; the root gets no parent result.
     */
    private List<TaskConfiguration<Void>> planContainerRun(EntityTreeNode treeNode, RepositoryDao repositoryDao, EnvironmentTo environment) {
        ArrayList<TaskConfiguration<Void>> taskConfigurations = new ArrayList<TaskQueue.TaskConfiguration<Void>>();
        recursivePlanContainerRun(treeNode, repositoryDao, environment, null, taskConfigurations);
        return taskConfigurations;
    }

    /**
     * Creates a result for the node, links it to the parent result, and appends the node's tasks
     * in order. Containers add their children's tasks, then a task that ends the container; a
     * scenario adds one task for all of its requests; a request adds one task; drive roots and
     * contexts add nothing. An unknown type throws and stops the whole planning.
     */
    private void recursivePlanContainerRun(EntityTreeNode treeNode, final RepositoryDao repositoryDao, final EnvironmentTo environment, ContainerTestResult parentResult, final ArrayList<TaskConfiguration<Void>> taskConfigurations) {
        final EntityTo entity = treeNode.entity;

        TestResult testResult;

        switch (entity.getType()) {
        // Containers: plan their children, then a task ending the container
        case LocalDriveRoot:
            //No break
        case Project:
            //No break
        case Service:
            final ContainerTestResult containerTestResult = new ContainerTestResultImpl(executionStateStore).setState(TestResult.State.None).setEntity(entity).computeNameAndFullName().setParent(parentResult);
            testResult = containerTestResult;
            // Indexed at plan time with the environment, so the store knows the container before
            // any task runs.
            executionStateStore.index(containerTestResult, environment);
            // A container with no children is never started by a child's
            // startAndNotifyParentRecursivelyIfRequired, so a task reports its start explicitly.
            if (Objects.isNullOrEmpty(treeNode.children)) {
                taskConfigurations.add(newTaskConfiguration("Task for starting " + entity.getName(), new Supplier<Promise<Void>>() {
                    @Override
                    public Promise<Void> get() {
                        executionStateStore.onContainerStarted(containerTestResult, runType);
                        return voidPromise();
                    }
                }));
            } else {
                Sequence.of(treeNode.children).each(new BiConsumer<EntityTreeNode, Integer>() {
                    @Override
                    public void consume(EntityTreeNode childNode, Integer index) {
                        recursivePlanContainerRun(childNode, repositoryDao, environment, containerTestResult, taskConfigurations);
                    }
                });
            }
            taskConfigurations.add(newTaskConfiguration("Task for ending " + entity.getName(), new Supplier<Promise<Void>>() {
                @Override
                public Promise<Void> get() {
                    // The end task refreshes the state only if it is not yet terminal, for example
                    // when no child's refreshParentState has already settled it.
                    if (!containerTestResult.getRunStatistics().result.isTerminal) {
                        containerTestResult.refreshState(runType, true);
                    }
                    return voidPromise();
                }
            }));
            break;
        // Nothing to plan for these ones
        case SharedDriveRoot:
            //No break
        case Context:
            //No break
        case RemoteUserDrive:
            testResult = null;
            break;
        case Scenario:
            final ContainerTestResult scenarioResult = new ContainerTestResultImpl(executionStateStore).setEntity(entity).computeNameAndFullName().setParent(parentResult);
            testResult = scenarioResult;
            taskConfigurations.add(planScenarioRun(treeNode, scenarioResult, repositoryDao, environment));
            break;
        case Request:
            HttpRequestTo request = (HttpRequestTo) entity;
            final SingleRequestTestResult requestResult = new SingleRequestTestResultImpl().setEntity(request).computeNameAndFullName().setParent(parentResult);
            testResult = requestResult;
            taskConfigurations.add(planSingleRequestRun(requestResult, repositoryDao));
            break;
        default:
            throw new IllegalArgumentException("Unlaunchable entity type: " + entity.getType());
        }
        // Containers are attached to their parent only after their own children were planned; the
        // result order in the parent follows the order of the children.
        if (parentResult != null && testResult != null) {
            parentResult.getTestResults().add(testResult);
        }
    }

    /**
     * At plan time, creates one request result per child of the scenario and indexes the scenario.
     * The children must be requests, since each entity is cast to HttpRequestTo. The returned
     * task, when run, starts the scenario and queues every request on a fresh scenario queue with
     * retries honored.
     */
    private TaskConfiguration<Void> planScenarioRun(final EntityTreeNode scenarioNode, final ContainerTestResult scenarioResult, final RepositoryDao repositoryDao, EnvironmentTo environment) {
        Sequence.of(scenarioNode.children).each(new BiConsumer<EntityTreeNode, Integer>() {
            @Override
            public void consume(EntityTreeNode requestNode, Integer index) {
                HttpRequestTo request = (HttpRequestTo) requestNode.entity;
                final SingleRequestTestResult requestResult = new SingleRequestTestResultImpl().setEntity(request).computeNameAndFullName().setParent(scenarioResult);
                scenarioResult.getTestResults().add(requestResult);
            }
        });
        executionStateStore.index(scenarioResult, environment);

        return newTaskConfiguration(format("Running scenario %s", scenarioResult.getFullName()), new Supplier<Promise<Void>>() {
            @Override
            public Promise<Void> get() {
                final TaskQueue scenarioTaskQueue = TaskQueue.newTaskQueue(format("SCENARIO RUNNER %s", scenarioResult.getFullName()), logService, severity);
                // This starts the scenario's ancestors only; the scenario itself is reported as
                // started on the next line.
                startAndNotifyParentRecursivelyIfRequired(scenarioResult, runType);
                executionStateStore.onContainerStarted(scenarioResult, runType);
                List<Promise<Void>> scenarioRequestsPromises = Sequence.of(scenarioResult.getTestResults()).map(new Function<TestResult, Promise<Void>>() {
                    @Override
                    public Promise<Void> apply(final TestResult uncastRequestResult) {
                        final SingleRequestTestResult requestResult = (SingleRequestTestResult) uncastRequestResult;
                        return scenarioTaskQueue.addToQueue(format("Running requestResult %s", uncastRequestResult.getFullName()), new Supplier<Promise<Void>>() {
                            @Override
                            public Promise<Void> get() {
                                return runSingleRequestHonorRetry(requestResult, repositoryDao);
                            }
                        });
                    }
                }).toList();
                // With no requests, no request's doFinally would refresh the scenario, so it is
                // refreshed here.
                if (Objects.isNullOrEmpty(scenarioRequestsPromises)) {
                    scenarioResult.refreshState(runType, true);
                }
                return all(scenarioRequestsPromises).castToVoidPromise();
            }
        });
    }

    /**
     * Walks up the parent chain and starts each ancestor still in state None. The recursion runs
     * before setState, so notifications go from the root down. For example, with project, service
     * and request all None, a call for the request starts the project first, then the service. The
     * walk stops at the first ancestor that is not None, so sibling requests do not notify the
     * same container twice.
     */
    private void startAndNotifyParentRecursivelyIfRequired(final TestResult testResult, RunType runType) {
        if (testResult.getParent() != null && testResult.getParent().getState() == TestResult.State.None) {
            startAndNotifyParentRecursivelyIfRequired(testResult.getParent(), runType);
            testResult.getParent().setState(TestResult.State.InProgress);
            executionStateStore.onContainerStarted(testResult.getParent(), runType);
        }
    }

    /**
     * Wraps the run in a task configuration, so nothing runs until the queue calls the supplier.
     */
    private TaskConfiguration<Void> planSingleRequestRun(final SingleRequestTestResult requestResult, final RepositoryDao repositoryDao) {
        return newTaskConfiguration(format("Running request %s", requestResult.getFullName()), new Supplier<Promise<Void>>() {
            @Override
            public Promise<Void> get() {
                return runSingleRequestHonorRetry(requestResult, repositoryDao);
            }
        });
    }

    /**
     * Runs a request with its retry configuration on its own queue: the first task computes and
     * validates the effective request, then one task per try follows. A try after the first waits
     * for the retry interval unless it will be skipped anyway. The promise settles after every
     * task has settled; the store is then told the request ended, and the parent's state is
     * refreshed.
     */
    private Promise<Void> runSingleRequestHonorRetry(final SingleRequestTestResult requestResult, final RepositoryDao repositoryDao) {
        executionStateStore.index(requestResult);
        startAndNotifyParentRecursivelyIfRequired(requestResult, runType);
        executionStateStore.onRequestStarted(requestResult, runType);

        final HttpRequestTo request = requestResult.getEntity();
        // A missing retry configuration falls back to a fresh RetryConfigurationImpl, whose
        // settings decide the try count below.
        final RetryConfiguration retryConfiguration = Maybe.ofNullable(request.getRetryConfiguration()).orElse(new RetryConfigurationImpl());
        // Filled by the first queued task and read by the try tasks when they run, so the tries
        // depend on that task having run before them.
        final Holder<EffectiveHttpRequestTo> effectiveRequestHolder = Holder.empty();

        TaskQueue triesTaskQueue = TaskQueue.newTaskQueue(format("TRIES OF REQUEST %s", requestResult.getFullName()), logService, severity);
        List<Promise<Void>> triesPromises = new ArrayList<Promise<Void>>();
        triesPromises.add(triesTaskQueue.addToQueue("Computing effective request", new Supplier<Promise<Void>>() {
            @Override
            public Promise<Void> get() {
                // When aborting or when the parent is already terminal, evaluation is skipped and
                // the task resolves at once; the holder then stays unfilled.
                return (!isAborting && !shouldSkipRequest(requestResult) ? expressionRequestEvaluator.effective(request, repositoryDao).assignTo(effectiveRequestHolder).map(new Function<EffectiveHttpRequestTo, EffectiveHttpRequestTo>() {
                    @Override
                    public EffectiveHttpRequestTo apply(EffectiveHttpRequestTo effectiveRequest) {
                        requestResult.setDynamicRequest(effectiveRequest.isDynamic());
                        requestResult.setLocalRequest(effectiveRequest.isLocal());
                        requestResult.setEffectiveRequest(effectiveRequest);
                        // Validation here may mark the request invalid, which makes every later
                        // try Skipped.
                        validateRequestAndMarkAsInvalid(requestResult);
                        return effectiveRequest;
                    }
                }) : Promises.of(requestResult)).castToVoidPromise();
            }
        }));

        // With retries enabled and a retry count of 2, this gives 3 tries; with retries disabled,
        // always 1.
        final int tryCount = retryConfiguration.isEnabled() ? (retryConfiguration.getRetryCount() + 1) : 1;
        for (int tryNumber = 1; tryNumber <= tryCount; tryNumber++) {
            // A final copy of the loop variable, so the anonymous supplier captures the number of
            // this try.
            final int genuineTryNumber = tryNumber;
            triesPromises.add(triesTaskQueue.addToQueue(newTaskConfiguration(format("Try %s", tryNumber), new Supplier<Promise<Void>>() {
                @Override
                public Promise<Void> get() {
                    // Computed when the try task runs, not when it is queued, so it sees the
                    // states of all earlier tries of this request.
                    final boolean hasRequestSucceeded = Sequence.of(requestResult.getTriesResults()).map(new Function<SingleRequestTryTestResult, Object>() {
                        @Override
                        public Object apply(SingleRequestTryTestResult tryResult) {
                            return tryResult.getState();
                        }
                    }).some(new Predicate<Object>() {
                        @Override
                        public boolean test(Object state) {
                            return state == TestResult.State.Ok;
                        }
                    });
                    Promise<Void> delayPromise;
                    // The first try never waits, nor does a try that will be skipped, aborted or
                    // recorded as invalid.
                    if (shouldSkipRequest(requestResult) || requestResult.isRequestInvalid() || hasRequestSucceeded || isAborting || genuineTryNumber <= 1) {
                        delayPromise = voidPromise();
                    } else {
                        // The field lets abort() resolve this deferred; the local copy makes the
                        // timer resolve its own deferred even if the field has since moved to a
                        // later delay. An interval of 5 seconds gives a wait of 5 × 1000 = 5000
                        // ms.
                        final Deferred<Void> tryDelayDeferred = delayDeferred = new DeferredImpl<Void>();
                        Timer.TIMER.scheduleOnce(new Executor() {
                            @Override
                            public void execute() {
                                // abort() may already have resolved this deferred to cut the wait
                                // short, so resolving again is avoided; a later run's delay is
                                // not this timer's.
                                if (!tryDelayDeferred.getState().isTerminal) {
                                    tryDelayDeferred.resolve();
                                }
                            }
                        }, retryConfiguration.getIntervalInSeconds() * DateUtils.ONE_SECOND_IN_MS);
                        delayPromise = delayDeferred.promise();
                    }
                    return delayPromise.flatMap(new Function<Void, Promise<Void>>() {
                        @Override
                        public Promise<Void> apply(Void whatever) {
                            // hasRequestSucceeded was captured before the delay, so a success
                            // recorded while waiting is not seen by this try.
                            return runSingleRequestOnceIfStateIsNotOk(genuineTryNumber, tryCount, repositoryDao, effectiveRequestHolder.value, requestResult, hasRequestSucceeded);
                        }
                    });
                }
            })));
        }
        return Promises.all(triesPromises).castToVoidPromise().doFinally(new Consumer<Deferred<Void>>() {
            @Override
            public void consume(Deferred<Void> value) {
                executionStateStore.onRequestEnded(requestResult, runType);
                // Refreshing the parent after the end notification lets the container reflect this
                // request's final state.
                requestResult.refreshParentState(runType, true);
            }
        });
    }

    /**
     * A request is skipped once its parent has reached a terminal state; a request without a
     * parent is never skipped here.
     */
    private boolean shouldSkipRequest(SingleRequestTestResult requestResult) {
        return requestResult.getParent() != null && requestResult.getParent().getState().isTerminal;
    }

    /**
     * Records one try: it sets the current try index, adds a try result pre-filled with the
     * request's assertions, then either records a skip or abort state or sends the request and
     * judges the response. Every path ends by telling the store that the try ended.
     */
    private Promise<Void> runSingleRequestOnceIfStateIsNotOk(final int indexOfRetryOneBased, final int maxRetriesOneBased, final RepositoryDao repositoryDao, final EffectiveHttpRequestTo effectiveRequest, final SingleRequestTestResult requestResult, final boolean hasRequestSucceeded) {
        // For example, try 3 of 3 is the last one; only then does updateParentIfRequestComplete
        // get true.
        final boolean isLastTry = indexOfRetryOneBased == maxRetriesOneBased;
        requestResult.setCurrentTryBaseOneRetryIndex(indexOfRetryOneBased);
        // These assertion results are placeholders, so skipped or aborted tries still list the
        // assertions; evaluateAssertions clears and replaces them.
        final SingleRequestTryTestResult tryResult = new SingleRequestTryTestResultImpl().setDisplayIndex(indexOfRetryOneBased).addAssertionResults(mapToAssertionResultTos(requestResult.getEntity().getAssertions()).toList());
        requestResult.addTryResult(tryResult);

        Promise<Void> promise = voidPromise();

        if (isAborting) {
            if (isSkipping) {
                // Already aborted: the remaining tries are skipped
                tryResult.setState(TestResult.State.Skipped).updateParentIfRequestComplete(isLastTry);
            } else {
                // The first try that meets the abort is marked Aborted; setting the flag makes
                // every later try, in this or any later request, Skipped.
                isSkipping = true;
                tryResult.setState(TestResult.State.Aborted).updateParentIfRequestComplete(isLastTry);
            }
        } else if (requestResult.isRequestInvalid()) {
            // Validation already recorded the error and set the request to Error, so this try is
            // only marked Skipped.
            tryResult.setState(TestResult.State.Skipped);
        } else if (shouldSkipRequest(requestResult)) {
            tryResult.setState(TestResult.State.Skipped);
            // The request itself is marked Skipped as well, since its parent has already finished.
            requestResult.setState(TestResult.State.Skipped);
        } else if (hasRequestSucceeded) {
            // An earlier try succeeded, so this one is skipped
            tryResult.setState(TestResult.State.Skipped).updateParentIfRequestComplete(isLastTry);
        } else {
            executionStateStore.onRequestTryStarted(tryResult, runType);
            // Kept in the field so abort() can reject this exact call.
            httpCallPromise = httpClient.send(effectiveRequest.getHttpRequestTo());

            final Holder<HttpClientResultTo> httpClientResultToHolder = Holder.empty();
            // The result is persisted only when it is not null; persist resolves to Void, so the
            // next step takes the result back from the holder.
            promise = httpCallPromise.assignTo(httpClientResultToHolder).flatMapIfNotNull(new Function<HttpClientResultTo, Promise<Void>>() {
                @Override
                public Promise<Void> apply(HttpClientResultTo httpClientResultTo) {
                    return requestExecutionPersister.persist(effectiveRequest.getHttpRequestTo(), httpClientResultTo);
                }
            }).map(new Function<Void, HttpClientResultTo>() {
                @Override
                public HttpClientResultTo apply(Void whatever) {
                    return httpClientResultToHolder.value;
                }
            }).flatMap(new Function<HttpClientResultTo, Promise<Void>>() {
                @Override
                public Promise<Void> apply(final HttpClientResultTo httpResult) {
                    // A call that resolves without a result counts as an Error try.
                    if (httpResult == null) {
                        tryResult.setMessage("Unknown Error: null response").setState(TestResult.State.Error).updateParentIfRequestComplete(isLastTry);
                        return voidPromise();
                    } else {
                        tryResult.setHttpResult(httpResult);
                        // Whether any assertion is enabled is decided from the effective request;
                        // evaluateAssertions may still reload the assertions from the repository.
                        if (hasAtLeastOneEnabledAssertion(effectiveRequest.getHttpRequestTo().getAssertions())) {
                            return evaluateAssertions(effectiveRequest.getHttpRequestTo(), httpResult, repositoryDao, tryResult, runType != RunType.DRAFT).doOnResolve(new Consumer<SingleRequestTryTestResult>() {
                                @Override
                                public void consume(SingleRequestTryTestResult upToDateTryResult) {
                                    upToDateTryResult.updateParentIfRequestComplete(isLastTry);
                                }
                            }).castToVoidPromise();
                        } else {
                            // Without enabled assertions the try starts as Ok and is downgraded
                            // only by the status code: a code in the ZERO range gives Error, any
                            // other code outside the success ranges gives Failure, and a missing
                            // status or code leaves it Ok.
                            tryResult.setState(TestResult.State.Ok).updateParentIfRequestComplete(isLastTry);
                            HttpResponseTo response = httpResult.getResponse();
                            if (response != null && response.getStatus() != null && response.getStatus().getCode() != null) {
                                if (HttpStatusCodeRange.ZERO.contains(response.getStatus().getCode())) {
                                    tryResult.setState(TestResult.State.Error).setMessage("The server may be unavailable").updateParentIfRequestComplete(isLastTry);
                                } else if (!isValidResponseStatusCode(response)) {
                                    tryResult.setState(TestResult.State.Failure).setMessage("Response status code is " + response.getStatus().getCode()).updateParentIfRequestComplete(isLastTry);
                                }
                            }
                        }
                    }
                    return voidPromise();
                }
            }).recoverOnReject(new PromiseHandler<Throwable>() {
                @Override
                public Object on(Throwable error) {
                    // PromiseAbortedException comes from abort(); it is recorded as Aborted and
                    // makes the later tries Skipped. Any other error becomes an Error try carrying
                    // the throwable and its message.
                    if (error instanceof PromiseAbortedException) {
                        tryResult.setState(TestResult.State.Aborted).updateParentIfRequestComplete(isLastTry);
                        isSkipping = true;
                    } else {
                        tryResult.setState(TestResult.State.Error).setThrowable(error).setMessage(error.getMessage()).updateParentIfRequestComplete(isLastTry);
                    }
                    // Returning null turns the rejection into a resolution, so the store is still
                    // told that the try ended.
                    return null;
                }
            });
        }
        return promise
        .flatMap(new Function<Void, Promise<Void>>() {
            @Override
            public Promise<Void> apply(Void input) {
                return executionStateStore.onRequestTryEnded(tryResult, runType);
            }
        }).recoverOnReject();
    }

    /**
     * True when the status code lies in any of the success ranges; the response, its status and
     * its code must not be null.
     */
    private boolean isValidResponseStatusCode(final HttpResponseTo response) {
        return Sequence.of(HttpStatusCodeRange.SUCCESS_CODE_RANGES).some(new Predicate<HttpStatusCodeRange>() {
            @Override
            public boolean test(HttpStatusCodeRange acceptableStatusCode) {
                return acceptableStatusCode.contains(response.getStatus().getCode());
            }
        });
    }

    /**
     * True when at least one assertion is enabled; an empty list gives false.
     */
    private boolean hasAtLeastOneEnabledAssertion(List<AssertionTo> assertions) {
        return Sequence.of(assertions).some(new Predicate<AssertionTo>() {
            @Override
            public boolean test(AssertionTo assertion) {
                return EntityUtils.isEnabled(assertion);
            }
        });
    }

    /**
     * In DB runs the stored request is reloaded, so assertions edited since the effective request
     * was built are used; in DRAFT runs the effective request's assertions are used. The assertion
     * states are folded into the try: states outside the contaminating list are ignored, Error
     * replaces Failure, and otherwise an assertion state replaces a try state of None, InProgress
     * or Ok. For example, Ok, Failure, Ok, Error in that order give Ok, then Failure, then no
     * change, then Error.
     */
    private Promise<SingleRequestTryTestResult> evaluateAssertions(HttpRequestTo effective, HttpClientResultTo httpResult, RepositoryDao repositoryDao, final SingleRequestTryTestResult tryResult, boolean shouldLoadLastVersionOfRequestFromDB) {
        final HttpRequestTo requestWithLastAssertions = shouldLoadLastVersionOfRequestFromDB ? (HttpRequestTo) repositoryDao.readSync(effective.getId()) : effective;
        final List<AssertionTo> latestAssertions = requestWithLastAssertions.getAssertions();
        final List<AssertionResultTo> assertionResults = mapToAssertionResultTos(latestAssertions).toList();

        // With no assertion results left, for example when the stored request has no assertions
        // any more, the status code alone decides between Ok and Failure.
        if (Objects.isNullOrEmpty(assertionResults)) {
            if (isValidResponseStatusCode(tryResult.getHttpResult().getResponse())) {
                tryResult.setState(TestResult.State.Ok);
            } else {
                tryResult.setState(TestResult.State.Failure);
            }
        }

        // Removes the placeholder results added when the try was created; the evaluated ones are
        // added back after evaluation.
        tryResult.getAssertionsResults().clear();

        return assertionEngine.evaluateAndCheck(assertionResults, httpResult, environmentsDao, repositoryDao).map(new Function<Void, SingleRequestTryTestResult>() {
            @Override
            public SingleRequestTryTestResult apply(Void whatever) {
                for (AssertionResultTo assertionResult : assertionResults) {
                    // Only these assertion states affect the state of the try
                    if (!ASSERTION_STATES_THAT_CONTAMINATE_REQUEST_STATE.contains(assertionResult.getAssertionState())) {
                        continue;
                    }
                    // An Error assertion overrides a previous Failure.
                    if (tryResult.getState() == TestResult.State.Failure && assertionResult.getAssertionState() == AssertionState.Error) {
                        setStateAndMessageFromAssertion(tryResult, assertionResult);
                    }
                    // Set to the state of assertion when current state is not final (for instance, request has no response yet, or does not evaluate assertions at this stage)
                    else if ((tryResult.getState() == TestResult.State.None) || (tryResult.getState() == TestResult.State.InProgress) || tryResult.getState() == TestResult.State.Ok) {
                        setStateAndMessageFromAssertion(tryResult, assertionResult);
                    }
                }
                tryResult.addAssertionResults(assertionResults);
                return tryResult;
            }
        });
    }

    /**
     * Error and Failure also copy the assertion's messages for that state; Ok only sets the state,
     * and other states change nothing.
     */
    private void setStateAndMessageFromAssertion(SingleRequestTryTestResult tryResult, AssertionResultTo assertionResult) {
        switch (assertionResult.getAssertionState()) {
        case Error:
            completeResultMessage(tryResult, assertionResult, AssertionState.Error);
            tryResult.setState(TestResult.State.Error);
            break;
        case Failure:
            completeResultMessage(tryResult, assertionResult, AssertionState.Failure);
            tryResult.setState(TestResult.State.Failure);
            break;
        case Ok:
            tryResult.setState(TestResult.State.Ok);
            break;
        default:
            break;
        }
    }

    /**
     * setMessage is called once for each message in order, so the try keeps whatever the last call
     * leaves.
     */
    private void completeResultMessage(SingleRequestTryTestResult tryResult, AssertionResultTo assertionResult, AssertionState assertionState) {
        for (AssertionResultMessage message : assertionResult.getMessages(assertionState)) {
            tryResult.setMessage(message.message);
        }
    }

    /**
     * Checks the URI and method of the effective request, which both callers store on the result
     * just before. On any error it marks the request invalid and in Error, and adds a try with
     * display index 1 in Error whose message joins the errors with single spaces. That try also
     * gets the request's unevaluated assertion results.
     */
    private void validateRequestAndMarkAsInvalid(final SingleRequestTestResult requestResult) {
        final HttpRequestTo requestToSend = requestResult.getEffectiveRequest().getHttpRequestTo();
        List<String> errors = HttpUtils.validateUriAndMethod(requestToSend);
        if (!Objects.isNullOrEmpty(errors)) {
            requestResult.setRequestInvalid(true);
            requestResult.setState(TestResult.State.Error);
            final SingleRequestTryTestResult tryResult = new SingleRequestTryTestResultImpl().setDisplayIndex(1);
            requestResult.addTryResult(tryResult);
            tryResult.setState(TestResult.State.Error);
            tryResult.setMessage(joiner(errors).joinWith(" "));
            mapToAssertionResultTos(requestResult.getEntity().getAssertions()).each(new BiConsumer<AssertionResultTo, Integer>() {
                @Override
                public void consume(AssertionResultTo assertionResultTo, Integer index) {
                    tryResult.getAssertionsResults().add(assertionResultTo);
                }
            });
        }
    }
}
