/*
 * Keeps the most recent result of each request and container, keyed by entity id, together with
 * ordered sets of listeners for run events. Results enter through index: a later result for the
 * same id replaces the earlier one, and containers get fresh RunStatistics. The package-private
 * on... methods are called during a run, for example by ContainerTestResultImpl.refreshState, and
 * forward to every registered handler in registration order. The clean methods invalidate stored
 * results for a subtree and its ancestors, or for everything, either keeping or dropping the last
 * request response, and notify invalidation handlers. Query methods read the indexes to answer
 * whether something is running or what its last response was.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.platform.UUIDGenerator;
import com.obletix.client.tests.ContainerTestResult;
import com.obletix.client.tests.SingleRequestTestResult;
import com.obletix.client.tests.SingleRequestTryTestResult;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.HandlerRegistrationUtils;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutionStateStore {
    public enum ResponsePreviewStatus {
        Visible,
        Hidden
    }

    public enum RunType {
        ALL(true),
        DRAFT(false),
        DB(true);

        /**
         * Fixed per constant by the constructor: true for ALL and DB, false for DRAFT.
         */
        public boolean updateStateInSpTree;

        RunType(boolean updateStateInSpTree) {
            this.updateStateInSpTree = updateStateInSpTree;
        }
    }

    /**
     * One entry per request entity id; indexing again replaces the previous result, which is why
     * getLastRequestResult yields only the latest one.
     */
    private final Map<String, SingleRequestTestResult> requestResultIndexedById = new HashMap<>();
    private final Map<String, ContainerTestResult> containerTestResultIndexedById = new HashMap<>();
    public final Map<String, ResponsePreviewStatus> responsePreviewStatusById = new HashMap<>();

    /**
     * Each registry maps a UUID from UUIDGenerator to its handler; LinkedHashMap keeps insertion
     * order, so handlers are notified in the order they were added, and the id lets
     * createHandlerRegistration remove exactly one entry.
     */
    private final LinkedHashMap<String, BiConsumer<SingleRequestTestResult, RunType>> requestStartedHandlers =
            new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<SingleRequestTryTestResult, RunType>> requestTryStartedHandlers =
            new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<ContainerTestResult, RunType>> containerStartedHandlers =
            new LinkedHashMap<>();

    private final LinkedHashMap<String, BiConsumer<SingleRequestTestResult, RunType>> requestEndedHandlers =
            new LinkedHashMap<>();
    /**
     * Shared by both addRequestTryEndedHandler overloads; holds the promise-returning handlers
     * whose combined completion onRequestTryEnded returns.
     */
    private final LinkedHashMap<String, BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>>> requestTryEndedBlockingHandlers =
            new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<ContainerTestResult, RunType>> containerEndedHandlers =
            new LinkedHashMap<>();

    private final LinkedHashMap<String, BiConsumer<EntityTo, RunType>> invalidatedHandlers =
            new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<TestResult, RunType>> elapsedTimeUpdatedHandlers =
            new LinkedHashMap<>();

    /**
     * Set through the package-private setEntityRunning; this class only stores and returns it.
     */
    private EntityTo entityRunning;

    public void index(SingleRequestTestResult singleRequestTestResult) {
        Objects.requireNonNull(singleRequestTestResult);
        // Keyed by the entity id, so the result's entity must already be set; the null check
        // covers the result itself, not its entity.
        requestResultIndexedById.put(singleRequestTestResult.getEntity().getId(), singleRequestTestResult);
    }

    public void index(ContainerTestResult containerTestResult, EnvironmentTo environment) {
        Objects.requireNonNull(containerTestResult);
        final String entityId = containerTestResult.getEntity().getId();

        // A new RunStatistics is created on each index call, so its start date is the moment of
        // indexing and any earlier statistics on this container object are discarded.
        containerTestResult.setRunStatistics(new RunStatistics(environment));

        containerTestResultIndexedById.put(entityId, containerTestResult);
    }


    /**
     * Returns a registration whose removeHandler deletes the same entry that
     * removeRequestStartedHandler would delete with that id; the id itself is not handed back.
     */
    public HandlerRegistrationUtils.HandlerRegistration addRequestStartedHandler(BiConsumer<SingleRequestTestResult, RunType> singleRequestResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        requestStartedHandlers.put(handlerRegistrationId, singleRequestResultHandler);
        return createHandlerRegistration(requestStartedHandlers, handlerRegistrationId);
    }

    public void removeRequestStartedHandler(String handlerRegistrationId) {
        requestStartedHandlers.remove(handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addRequestTryStartedHandler(BiConsumer<SingleRequestTryTestResult, RunType> singleRequestTryResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        requestTryStartedHandlers.put(handlerRegistrationId, singleRequestTryResultHandler);
        return createHandlerRegistration(requestTryStartedHandlers, handlerRegistrationId);
    }

    public void removeRequestTryStartedHandler(String handlerRegistrationId) {
        requestTryStartedHandlers.remove(handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addContainerStartedHandler(BiConsumer<ContainerTestResult, RunType> containerResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        containerStartedHandlers.put(handlerRegistrationId, containerResultHandler);
        return createHandlerRegistration(containerStartedHandlers, handlerRegistrationId);
    }

    public void removeContainerStartedHandler(String handlerRegistrationId) {
        containerStartedHandlers.remove(handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addRequestEndedHandler(BiConsumer<SingleRequestTestResult, RunType> singleRequestResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        requestEndedHandlers.put(handlerRegistrationId, singleRequestResultHandler);
        return createHandlerRegistration(this.requestEndedHandlers, handlerRegistrationId);
    }

    public void removeRequestEndedHandler(String handlerRegistrationId) {
        requestEndedHandlers.remove(handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addRequestTryEndedHandler(final BiConsumer<SingleRequestTryTestResult, RunType> singleRequestTryResultHandler) {
        // Adapts a plain consumer to the blocking form: it runs synchronously and then returns
        // Promises.of(), so it lives in the same registry as promise-returning handlers and is
        // removed the same way.
        return addRequestTryEndedHandler(new BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>>() {
            @Override
            public Promise<Void> apply(SingleRequestTryTestResult singleRequestTryTestResult, RunType runType) {
                singleRequestTryResultHandler.consume(singleRequestTryTestResult, runType);
                return Promises.of();
            }
        });
    }

    public void removeRequestTryEndedHandler(String handlerRegistrationId) {
        requestTryEndedBlockingHandlers.remove(handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addRequestTryEndedHandler(final BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>> singleRequestTryResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        requestTryEndedBlockingHandlers.put(handlerRegistrationId, singleRequestTryResultHandler);
        return createHandlerRegistration(requestTryEndedBlockingHandlers, handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addContainerEndedHandler(BiConsumer<ContainerTestResult, RunType> containerResultHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        containerEndedHandlers.put(handlerRegistrationId, containerResultHandler);
        return createHandlerRegistration(this.containerEndedHandlers, handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addInvalidatedHandler(BiConsumer<EntityTo, RunType> invalidatedHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        invalidatedHandlers.put(handlerRegistrationId, invalidatedHandler);
        return createHandlerRegistration(this.invalidatedHandlers, handlerRegistrationId);
    }

    public HandlerRegistrationUtils.HandlerRegistration addElapsedTimeUpdatedHandler(BiConsumer<TestResult, RunType> elapsedTimeHandler) {
        final String handlerRegistrationId = UUIDGenerator.uuid();
        elapsedTimeUpdatedHandlers.put(handlerRegistrationId, elapsedTimeHandler);
        return createHandlerRegistration(this.elapsedTimeUpdatedHandlers, handlerRegistrationId);
    }

    /**
     * Handlers run synchronously, in registration order, each given the same result and run type.
     */
    void onRequestStarted(final SingleRequestTestResult singleRequestTestResult, final RunType runType) {
        Sequence.of(requestStartedHandlers.values()).each(new BiConsumer<BiConsumer<SingleRequestTestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<SingleRequestTestResult, RunType> handler, Integer index) {
                handler.consume(singleRequestTestResult, runType);
            }
        });
    }

    void onRequestTryStarted(final SingleRequestTryTestResult singleRequestTryTestResult, final RunType runType) {
        Sequence.of(requestTryStartedHandlers.values()).each(new BiConsumer<BiConsumer<SingleRequestTryTestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<SingleRequestTryTestResult, RunType> handler, Integer index) {
                handler.consume(singleRequestTryTestResult, runType);
            }
        });
    }

    void onContainerStarted(final ContainerTestResult containerTestResult, final RunType runType) {
        Sequence.of(containerStartedHandlers.values()).each(new BiConsumer<BiConsumer<ContainerTestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<ContainerTestResult, RunType> handler, Integer index) {
                handler.consume(containerTestResult, runType);
            }
        });
    }

    void onRequestEnded(final SingleRequestTestResult singleRequestTestResult, final RunType runType) {
        Sequence.of(requestEndedHandlers.values()).each(new BiConsumer<BiConsumer<SingleRequestTestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<SingleRequestTestResult, RunType> handler, Integer index) {
                handler.consume(singleRequestTestResult, runType);
            }
        });
    }

    /**
     * @return A promise resolving once all the handlers have completed.
     */
    Promise<Void> onRequestTryEnded(final SingleRequestTryTestResult singleRequestTryTestResult, final RunType runType) {
        // Calls every blocking handler immediately, in registration order, and then combines their
        // promises with Promises.all into one void promise.
        return Promises
                .all(Sequence.of(requestTryEndedBlockingHandlers.values())
                        .map(new Function<BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>>, Promise<Void>>() {
                            @Override
                            public Promise<Void> apply(BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>> blockingHandler) {
                                return blockingHandler.apply(singleRequestTryTestResult, runType);
                            }
                        })
                        .toList()
                )
                .castToVoidPromise();

    }

    /**
     * In the shown code this is called only from ContainerTestResultImpl.refreshState, after that
     * container's RunStatistics.onEnd, so handlers see the final result and duration.
     */
    void onContainerEnded(final ContainerTestResult containerTestResult, final RunType runType) {
        Sequence.of(containerEndedHandlers.values()).each(new BiConsumer<BiConsumer<ContainerTestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<ContainerTestResult, RunType> handler, Integer index) {
                handler.consume(containerTestResult, runType);
            }
        });
    }

    private void onInvalidated(final EntityTo entity, final RunType runType, boolean dropLastResponse) {
        // Containers stay indexed but are reset: their statistics become null and their state
        // None, so isContainerRunning reports false for them afterwards.
        if (containerTestResultIndexedById.containsKey(entity.getId())) {
            ContainerTestResult containerTestResult = containerTestResultIndexedById.get(entity.getId());

            containerTestResult.setRunStatistics(null);
            containerTestResult.setState(TestResult.State.None);
        }

        if (requestResultIndexedById.containsKey(entity.getId())) {
            // Dropping removes the request result entirely, so getLastRequestResult and
            // getResponse find nothing for the id; keeping marks it Invalidated, so the last
            // response stays readable.
            if (dropLastResponse) {
                requestResultIndexedById.remove(entity.getId());
            } else {
                final SingleRequestTestResult invalidatedRequestResult = requestResultIndexedById.get(entity.getId());
                invalidatedRequestResult.setState(TestResult.State.Invalidated);
            }
        }

        // Handlers are notified for every entity passed in, even when neither index held a result
        // for it, as happens for ancestors in recursiveClean.
        Sequence.of(invalidatedHandlers.values()).each(new BiConsumer<BiConsumer<EntityTo, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<EntityTo, RunType> handler, Integer index) {
                handler.consume(entity, runType);
            }
        });
    }

    void onElapsedTimeUpdated(final TestResult testResult, final RunType runType) {
        Sequence.of(elapsedTimeUpdatedHandlers.values()).each(new BiConsumer<BiConsumer<TestResult, RunType>, Integer>() {
            @Override
            public void consume(BiConsumer<TestResult, RunType> handler, Integer index) {
                handler.consume(testResult, runType);
            }
        });
    }

    public EntityTo getEntityRunning() {
        return entityRunning;
    }

    ExecutionStateStore setEntityRunning(EntityTo entityRunning) {
        this.entityRunning = entityRunning;
        return this;
    }

    public SingleRequestTestResult getLastRequestResult(String requestId) {
        return requestResultIndexedById.get(requestId);
    }

    public HttpResponseTo getResponse(final String requestId) {
        // Prefers the first try whose state is Ok: with three tries where only the second is Ok,
        // the second try's response is returned; with none Ok, the last try's response is
        // returned.
        return FunctionalUtils.ifNotNull(requestResultIndexedById.get(requestId), new Function<SingleRequestTestResult, HttpResponseTo>() {
            @Override
            public HttpResponseTo apply(SingleRequestTestResult result) {
                final List<SingleRequestTryTestResult> triesResults = result.getTriesResults();
                for (SingleRequestTryTestResult tryResult : triesResults) {
                    if (tryResult.getState() == TestResult.State.Ok) {
                        return tryResult.getHttpResult().getResponse();
                    }
                }

                return Iterables.getLast(triesResults).getHttpResult().getResponse();
            }
        });
    }

    public ContainerTestResult getLastContainerResult(String containerId) {
        return containerTestResultIndexedById.get(containerId);
    }

    private void cleanEntities(List<EntityTo> entities, final boolean dropLastResponse) {
        // Only entities with an indexed result are invalidated, checked against the container
        // index for container types and against the request index otherwise; each is invalidated
        // with RunType.ALL.
        Sequence.of(entities)
                .filter(new Predicate<EntityTo>() {
                    @Override
                    public boolean test(EntityTo entity) {
                        if (entity.getType().isRequestsContainer) {
                            return containerTestResultIndexedById.containsKey(entity.getId());
                        } else {
                            return requestResultIndexedById.containsKey(entity.getId());
                        }
                    }
                })
                .each(new BiConsumer<EntityTo, Integer>() {
                    @Override
                    public void consume(EntityTo entity, Integer index) {
                        onInvalidated(entity, RunType.ALL, dropLastResponse);
                    }
                });
    }

    private void recursiveClean(EntityTreeNode treeNode, RepositoryDao repositoryDao, boolean dropLastResponse) {
        // Everything under the node is cleaned first; only entities that already have results pass
        // the filter in cleanEntities.
        final List<EntityTo> descendantEntities = treeNode.flattenEntitiesRecursively();

        cleanEntities(descendantEntities, dropLastResponse);

        EntityTo entity = treeNode.entity;

        // Note: parents and grand-parents need to be cleared too.
        while (entity != null && !entity.getType().isDrive) {
            // The parent is read from the repository rather than from the in-memory entity.
            // Example: request R in container C on drive-type entity D: R is not a drive, so C is
            // read as its parent and invalidated; C is not a drive, so D is invalidated; D is a
            // drive, so the loop stops, and D itself is invalidated but never read.
            final EntityTo persistedEntity = repositoryDao.readSync(entity.getId());

            final EntityTo parent = persistedEntity.getParent();
            // A missing parent ends the walk without invalidating anything further.
            if (parent == null) {
                break;
            }
            entity = parent;

            onInvalidated(parent, RunType.ALL, dropLastResponse);
        }
    }

    public void recursiveCleanAndDropLastResponse(EntityTreeNode treeNode, RepositoryDao repositoryDao) {
        recursiveClean(treeNode, repositoryDao, true);
    }

    public void recursiveCleanAndKeepLastResponse(EntityTreeNode treeNode, RepositoryDao repositoryDao) {
        recursiveClean(treeNode, repositoryDao, false);
    }

    public void cleanAllRequestsAndContainersAndDropLastResponse() {
        // Both entity lists are built as arguments before any invalidation runs, and every result
        // is dropped: request results leave the index, while container results stay indexed but
        // are reset to None.
        cleanEntities(Sequence.of(requestResultIndexedById).map(new Function<Map.Entry<String, SingleRequestTestResult>, EntityTo>() {
            @Override
            public EntityTo apply(Map.Entry<String, SingleRequestTestResult> requestResult) {
                return requestResult.getValue().getEntity();
            }
        }).toList(), true);
        cleanEntities(Sequence.of(containerTestResultIndexedById).map(new Function<Map.Entry<String, ContainerTestResult>, EntityTo>() {
            @Override
            public EntityTo apply(Map.Entry<String, ContainerTestResult> containerResult) {
                return containerResult.getValue().getEntity();
            }
        }).toList(), true);
    }

    private boolean isContainerRunning(String containerId) {
        // A container counts as running only while it is indexed with state InProgress; after
        // invalidation it is None and reads as not running.
        return containerTestResultIndexedById.containsKey(containerId) &&
                containerTestResultIndexedById.get(containerId).getState() == TestResult.State.InProgress;
    }

    public boolean isContainerRunning(EntityTo entity) {
        return entity != null && isContainerRunning(entity.getId());
    }

    private boolean isRequestRunning(String requestId) {
        return requestResultIndexedById.containsKey(requestId) &&
                requestResultIndexedById.get(requestId).getState() == TestResult.State.InProgress;
    }

    public boolean isRequestRunning(EntityTo entity) {
        // Only entities of type Request qualify; a null entity or any other type returns false
        // without consulting the index.
        return entity != null && entity.getType() == EntityTo.Type.Request && isRequestRunning(entity.getId());
    }


    public static class RunStatistics {
        /**
         * Captured when the statistics object is created, which is when the container is indexed.
         */
        private final Date startDate = new Date();

        public final String environmentName;
        private long durationInMS = 0L;
        public TestResult.State result = TestResult.State.InProgress;

        private RunStatistics(EnvironmentTo environment) {
            // A null environment is recorded under the name "None".
            environmentName = environment == null ? "None" : environment.getName();
        }

        void onEnd(TestResult.State finalState) {
            result = finalState;
            // Duration is the wall-clock milliseconds from creation to this call; result takes the
            // container's final state.
            durationInMS = new Date().getTime() - startDate.getTime();
        }

        public String getDuration() {
            // Zero means either onEnd has not run or it ran within the same millisecond as
            // creation; both print "-".
            if (durationInMS == 0L) {
                return "-";
            }
            // Integer division truncates to hundredths before the floating divide: 12345 ms
            // becomes 1234, then 12.34, printed as "12.34s"; 5 ms becomes 0 and prints "0.0s".
            return durationInMS / 10 / 100.0 + "s";
        }

        public Date getStartDate() {
            return startDate;
        }
    }

    /**
     * The returned registration removes the id from the given map; calling removeHandler again
     * after that has no further effect.
     */
    public static HandlerRegistrationUtils.HandlerRegistration createHandlerRegistration(final Map<String, ?> cache, final String id) {
        return new HandlerRegistrationUtils.HandlerRegistration() {
            @Override
            public void removeHandler() {
                cache.remove(id);
            }
        };
    }
}
