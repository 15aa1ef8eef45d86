/*
 * Keeps the latest result of each test run, indexed by entity id in one map for single requests
 * and one for containers, and passes lifecycle events to handlers registered per event kind.
 * Runners in this package index results and then call the package-private on... methods, which
 * pass the event to every handler in that kind's map. Each LinkedHashMap keeps its handlers in the
 * order they were added. Each add... method returns a HandlerRegistration that removes the handler
 * again from the same map. The cleaning methods reset or drop stored results for an entity tree
 * and its persisted ancestors and notify invalidation handlers, while the accessors and the
 * is...Running checks only read the maps.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.BiFunction;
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
import com.obletix.client.utils.HandlerRegistrationUtils.HandlerRegistration;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutionStateStore {
    /**
     * Timing and outcome of one container run, attached to the container result in index(). The
     * start time is taken at construction and the duration is fixed when onEnd is called.
     */
    public static class RunStatistics {
        private final Date startDate = new Date();
        public final String environmentName;
        private long durationInMS = 0;
        public TestResult.State result = TestResult.State.InProgress;

        private RunStatistics(final EnvironmentTo environment) {
            // A null environment is shown by the name "None".
            environmentName = environment == null ? "None" : environment.getName();
        }

        void onEnd(final TestResult.State finalState) {
            result = finalState;
            // The duration runs from the moment index() created these statistics to this call, in
            // milliseconds.
            durationInMS = new Date().getTime() - startDate.getTime();
        }

        public String getDuration() {
            // Zero means onEnd has not been called yet, or the run ended within the same
            // millisecond; both show "-".
            if (durationInMS == 0) {
                return "-";
            }
            else {
                // Integer division by 10 drops the last millisecond digit, then dividing by 100.0
                // gives seconds with at most two decimals: 12345 ms gives 1234, then 12.34, then
                // "12.34s"; 7 ms gives "0.0s".
                return durationInMS / 10 / 100.0 + "s";
            }
        }

        public Date getStartDate() {
            return startDate;
        }
    }

    public static enum RunType {
        /**
         * ALL and DB carry true for updateStateInSpTree, DRAFT carries false; the flag is only
         * stored here and passed on with each event.
         */
        ALL(true), DRAFT(false), DB(true);
        public boolean updateStateInSpTree;

        RunType(final boolean updateStateInSpTree) {
            this.updateStateInSpTree = updateStateInSpTree;
        }
    }

    public static enum ResponsePreviewStatus {
        Visible, Hidden
    }

    /**
     * One entry per request entity id; indexing again replaces the earlier result, so the map
     * always holds only the latest one.
     */
    private final Map<String, SingleRequestTestResult> requestResultIndexedById = new HashMap<>();
    private final Map<String, ContainerTestResult> containerTestResultIndexedById = new HashMap<>();
    public final Map<String, ResponsePreviewStatus> responsePreviewStatusById = new HashMap<>();

    /**
     * Every handler map is keyed by a fresh id from UUIDGenerator, so a registration or a
     * remove... call takes out exactly its own handler.
     */
    private final LinkedHashMap<String, BiConsumer<SingleRequestTestResult, RunType>> requestStartedHandlers = new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<SingleRequestTryTestResult, RunType>> requestTryStartedHandlers = new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<ContainerTestResult, RunType>> containerStartedHandlers = new LinkedHashMap<>();

    private final LinkedHashMap<String, BiConsumer<SingleRequestTestResult, RunType>> requestEndedHandlers = new LinkedHashMap<>();
    /**
     * These handlers return a promise, so that onRequestTryEnded can hand back one promise that a
     * caller can wait on.
     */
    private final LinkedHashMap<String, BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>>> requestTryEndedBlockingHandlers = new LinkedHashMap<>();
    private final LinkedHashMap<String, BiConsumer<ContainerTestResult, RunType>> containerEndedHandlers = new LinkedHashMap<>();

    private final LinkedHashMap<String, BiConsumer<EntityTo, RunType>> invalidatedHandlers = new LinkedHashMap<>();

    private final LinkedHashMap<String, BiConsumer<TestResult, RunType>> elapsedTimeUpdatedHandlers = new LinkedHashMap<>();

    /**
     * Set by the runner through setEntityRunning; it stays null until then.
     */
    private EntityTo entityRunning;

    public ExecutionStateStore() {
    }

    //////////////////////////////////////////////////////////////////////////
    // Register tests results
    //////////////////////////////////////////////////////////////////////////

    public void index(final SingleRequestTestResult singleRequestTestResult) {
        Objects.requireNonNull(singleRequestTestResult);
        // Any earlier result indexed under the same entity id is replaced.
        requestResultIndexedById.put(singleRequestTestResult.getEntity().getId(), singleRequestTestResult);
    }

    public void index(final ContainerTestResult containerTestResult, final EnvironmentTo environment) {
        Objects.requireNonNull(containerTestResult);
        final String entityId = containerTestResult.getEntity().getId();
        // Each indexing attaches new statistics, so the start time is the time of indexing;
        // onInvalidated later sets them back to null.
        containerTestResult.setRunStatistics(new RunStatistics(environment));
        containerTestResultIndexedById.put(entityId, containerTestResult);
    }

    //////////////////////////////////////////////////////////////////////////
    // Bind callbacks and handlers
    //////////////////////////////////////////////////////////////////////////

    //@formatter:off
    public HandlerRegistration addRequestStartedHandler(final BiConsumer<SingleRequestTestResult, RunType> singleRequestResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); requestStartedHandlers.put(handlerRegistrationId, singleRequestResultHandler); return createHandlerRegistration(requestStartedHandlers, handlerRegistrationId); }
    /**
     * Has the same effect as calling removeHandler on the registration that was returned when this
     * handler was added.
     */
    public void removeRequestStartedHandler(final String handlerRegistrationId) { requestStartedHandlers.remove(handlerRegistrationId); }

    public HandlerRegistration addRequestTryStartedHandler(final BiConsumer<SingleRequestTryTestResult, RunType> singleRequestTryResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); requestTryStartedHandlers.put(handlerRegistrationId, singleRequestTryResultHandler); return createHandlerRegistration(requestTryStartedHandlers, handlerRegistrationId); }
    public void removeRequestTryStartedHandler(final String handlerRegistrationId) { requestTryStartedHandlers.remove(handlerRegistrationId); }

    public HandlerRegistration addContainerStartedHandler(final BiConsumer<ContainerTestResult, RunType> containerResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); containerStartedHandlers.put(handlerRegistrationId, containerResultHandler); return createHandlerRegistration(containerStartedHandlers, handlerRegistrationId); }
    public void removeContainerStartedHandler(final String handlerRegistrationId) { containerStartedHandlers.remove(handlerRegistrationId); }

    public HandlerRegistration addRequestEndedHandler(final BiConsumer<SingleRequestTestResult, RunType> singleRequestResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); requestEndedHandlers.put(handlerRegistrationId, singleRequestResultHandler); return createHandlerRegistration(requestEndedHandlers, handlerRegistrationId); }
    public void removeRequestEndedHandler(final String handlerRegistrationId) { requestEndedHandlers.remove(handlerRegistrationId); }

    // Non-blocking variant: wraps the handler into one that completes immediately
    public HandlerRegistration addRequestTryEndedHandler(final BiConsumer<SingleRequestTryTestResult, RunType> singleRequestTryResultHandler) { return addRequestTryEndedHandler((result, runType) -> { singleRequestTryResultHandler.consume(result, runType); return Promises.of(); }); }
    /**
     * Removes from the same map for both overloads, since the consumer overload wraps its handler
     * and registers it through the promise overload.
     */
    public void removeRequestTryEndedHandler(final String handlerRegistrationId) { requestTryEndedBlockingHandlers.remove(handlerRegistrationId); }
    /**
     * Handlers added through this overload can make the caller of onRequestTryEnded wait until
     * their promise completes.
     */
    public HandlerRegistration addRequestTryEndedHandler(final BiFunction<SingleRequestTryTestResult, RunType, Promise<Void>> singleRequestTryResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); requestTryEndedBlockingHandlers.put(handlerRegistrationId, singleRequestTryResultHandler); return createHandlerRegistration(requestTryEndedBlockingHandlers, handlerRegistrationId); }

    /**
     * Container-ended, invalidated and elapsed-time handlers have no remove... method here; they
     * are only removed through the returned registration.
     */
    public HandlerRegistration addContainerEndedHandler(final BiConsumer<ContainerTestResult, RunType> containerResultHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); containerEndedHandlers.put(handlerRegistrationId, containerResultHandler); return createHandlerRegistration(containerEndedHandlers, handlerRegistrationId); }

    public HandlerRegistration addInvalidatedHandler(final BiConsumer<EntityTo, RunType> invalidatedHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); invalidatedHandlers.put(handlerRegistrationId, invalidatedHandler); return createHandlerRegistration(invalidatedHandlers, handlerRegistrationId); }

    public HandlerRegistration addElapsedTimeUpdatedHandler(final BiConsumer<TestResult, RunType> elapsedTimeHandler) { final String handlerRegistrationId = UUIDGenerator.uuid(); elapsedTimeUpdatedHandlers.put(handlerRegistrationId, elapsedTimeHandler); return createHandlerRegistration(elapsedTimeUpdatedHandlers, handlerRegistrationId); }
    //@formatter:on

    //////////////////////////////////////////////////////////////////////////
    // Invoke callbacks and handlers
    //////////////////////////////////////////////////////////////////////////

    //@formatter:off
    void onRequestStarted(final SingleRequestTestResult singleRequestTestResult, final RunType runType) { Sequence.of(requestStartedHandlers.values()).each((handler, index) -> handler.consume(singleRequestTestResult, runType)); }
    /**
     * The same request-try result and run type are passed to each handler, in the order the
     * handlers were added.
     */
    void onRequestTryStarted(final SingleRequestTryTestResult singleRequestTryTestResult, final RunType runType) { Sequence.of(requestTryStartedHandlers.values()).each((handler, index) -> handler.consume(singleRequestTryTestResult, runType)); }
    void onContainerStarted(final ContainerTestResult containerTestResult, final RunType runType) { Sequence.of(containerStartedHandlers.values()).each((handler, index) -> handler.consume(containerTestResult, runType)); }

    void onRequestEnded(final SingleRequestTestResult singleRequestTestResult, final RunType runType) { Sequence.of(requestEndedHandlers.values()).each((handler, index) -> handler.consume(singleRequestTestResult, runType)); }
    /**
     * Every blocking handler is applied first, so all of them start before any is waited on;
     * Promises.all then joins their promises, and the result is cast to a void promise.
     */
    Promise<Void> onRequestTryEnded(final SingleRequestTryTestResult singleRequestTryTestResult, final RunType runType) { return Promises.all(Sequence.of(requestTryEndedBlockingHandlers.values()).map(blockingHandler -> blockingHandler.apply(singleRequestTryTestResult, runType)).toList()).castToVoidPromise(); }
    void onContainerEnded(final ContainerTestResult containerTestResult, final RunType runType) { Sequence.of(containerEndedHandlers.values()).each((handler, index) -> handler.consume(containerTestResult, runType)); }
    //@formatter:on

    private void onInvalidated(final EntityTo entity, final RunType runType, final boolean dropLastResponse) {
        // A container's result stays in the map, so getLastContainerResult still finds it, but its
        // statistics are cleared and its state becomes None.
        if (containerTestResultIndexedById.containsKey(entity.getId())) {
            final ContainerTestResult containerTestResult = containerTestResultIndexedById.get(entity.getId());
            containerTestResult.setRunStatistics(null);
            containerTestResult.setState(TestResult.State.None);
        }

        if (requestResultIndexedById.containsKey(entity.getId())) {
            // When dropping, the request result is removed, so getLastRequestResult and
            // getResponse return null for it; otherwise it is kept with state Invalidated, so its
            // last response can still be read.
            if (dropLastResponse) {
                requestResultIndexedById.remove(entity.getId());
            }
            else {
                requestResultIndexedById.get(entity.getId()).setState(TestResult.State.Invalidated);
            }
        }

        // Invalidation handlers run for this entity whether or not a result was found for it
        // above.
        Sequence.of(invalidatedHandlers.values()).each((handler, index) -> handler.consume(entity, runType));
    }

    void onElapsedTimeUpdated(final TestResult testResult, final RunType runType) { Sequence.of(elapsedTimeUpdatedHandlers.values()).each((handler, index) -> handler.consume(testResult, runType)); }

    //////////////////////////////////////////////////////////////////////////
    // Run management
    //////////////////////////////////////////////////////////////////////////

    public EntityTo getEntityRunning() {
        return entityRunning;
    }

    ExecutionStateStore setEntityRunning(final EntityTo entityRunning) {
        // Returns the store so that calls can be chained.
        this.entityRunning = entityRunning;
        return this;
    }

    //////////////////////////////////////////////////////////////////////////
    // Results accessors
    //////////////////////////////////////////////////////////////////////////

    public SingleRequestTestResult getLastRequestResult(final String requestId) {
        return requestResultIndexedById.get(requestId);
    }

    public HttpResponseTo getResponse(final String requestId) {
        // Returns null when no result is indexed for this request id.
        return FunctionalUtils.ifNotNull(requestResultIndexedById.get(requestId), result -> {
            final List<SingleRequestTryTestResult> triesResults = result.getTriesResults();
            // The first try in list order with state Ok wins: for tries [Failed, Ok, Failed] the
            // second try's response is returned, while for [Failed, Failed] the code falls through
            // and returns the last one.
            for (final SingleRequestTryTestResult tryResult : triesResults) {
                if (tryResult.getState() == TestResult.State.Ok) {
                    return tryResult.getHttpResult().getResponse();
                }
            }

            // If there is no successful response, return the latest one
            return Iterables.getLastOrThrow(triesResults).getHttpResult().getResponse();
        });
    }

    public ContainerTestResult getLastContainerResult(final String containerId) {
        return containerTestResultIndexedById.get(containerId);
    }

    //////////////////////////////////////////////////////////////////////////
    // Cleaning
    //////////////////////////////////////////////////////////////////////////

    private void cleanEntities(final List<EntityTo> entities, final boolean dropLastResponse) {
        // Only entities that have a stored result are invalidated; containers are checked against
        // the container map and all other types against the request map.
        Sequence.of(entities).filter(entity -> {
            if (entity.getType().isRequestsContainer) {
                return containerTestResultIndexedById.containsKey(entity.getId());
            }
            else {
                return requestResultIndexedById.containsKey(entity.getId());
            }
        }).each((entity, index) -> onInvalidated(entity, RunType.ALL, dropLastResponse));
    }

    // Invalidates the results of the whole tree, then those of each persisted ancestor up to the drive
    private void recursiveClean(final EntityTreeNode treeNode, final RepositoryDao repositoryDao, final boolean dropLastResponse) {
        // First the whole subtree is flattened and every entity in it with a stored result is
        // invalidated.
        cleanEntities(treeNode.flattenEntitiesRecursively(), dropLastResponse);

        /*** Second, climb up the persisted parents and invalidate any found results */
        EntityTo entity = treeNode.entity;
        // The climb starts at the tree's own entity and reads each entity's persisted copy from
        // the repository to find its parent. Each parent is invalidated without checking for a
        // stored result, so its handlers always run. For request, folder, drive it invalidates the
        // folder, then the drive, then stops because the drive's type ends the loop; a null parent
        // also ends it.
        while (entity != null && !entity.getType().isDrive) {
            final EntityTo persistedEntity = repositoryDao.readSync(entity.getId());
            final EntityTo parent = persistedEntity.getParent();
            if (parent == null) {
                break;
            }
            onInvalidated(parent, RunType.ALL, dropLastResponse);
            entity = parent;
        }
    }

    /**
     * Request results in and above the tree are removed, so their last responses are lost.
     */
    public void recursiveCleanAndDropLastResponse(final EntityTreeNode treeNode, final RepositoryDao repositoryDao) {
        recursiveClean(treeNode, repositoryDao, true);
    }

    /**
     * Request results in and above the tree are kept, marked Invalidated, so their last responses
     * stay readable.
     */
    public void recursiveCleanAndKeepLastResponse(final EntityTreeNode treeNode, final RepositoryDao repositoryDao) {
        recursiveClean(treeNode, repositoryDao, false);
    }

    public void cleanAllRequestsAndContainersAndDropLastResponse() {
        // toList builds the entity list before cleanEntities starts, so removing request results
        // in onInvalidated does not change the map while it is being walked.
        cleanEntities(Sequence.of(requestResultIndexedById) //
                .map(requestResult -> requestResult.getValue().getEntity()) //
                .toList(), true);

        // Container results are not removed here; they are only reset to state None with no
        // statistics.
        cleanEntities(Sequence.of(containerTestResultIndexedById) //
                .map(requestResult -> requestResult.getValue().getEntity()) //
                .toList(), true);
    }

    //////////////////////////////////////////////////////////////////////////
    // Utils
    //////////////////////////////////////////////////////////////////////////

    //@formatter:off
    private boolean isContainerRunning(final String containerId) { return containerTestResultIndexedById.containsKey(containerId) && containerTestResultIndexedById.get(containerId).getState() == TestResult.State.InProgress; }
    /**
     * A container counts as running only when a result is indexed for it and its state is
     * InProgress; a null entity counts as not running.
     */
    public boolean isContainerRunning(final EntityTo entity) { return entity == null ? false : isContainerRunning(entity.getId()); }

    private boolean isRequestRunning(final String requestId) { return requestResultIndexedById.containsKey(requestId) && requestResultIndexedById.get(requestId).getState() == TestResult.State.InProgress; }
    /**
     * Besides being indexed with state InProgress, the entity must be of type Request; a null
     * entity gives false.
     */
    public boolean isRequestRunning(final EntityTo entity) { return entity == null ? false : entity.getType() == EntityTo.Type.Request && isRequestRunning(entity.getId()); }
    //@formatter:on

    //////////////////////////////////////////////////////////////////////////
    // Internal
    //////////////////////////////////////////////////////////////////////////

    public static HandlerRegistration createHandlerRegistration(final Map<String, ?> cache, final String id) {
        // The registration captures the map and the id, so calling removeHandler a second time
        // only removes an id that is already gone and changes nothing.
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                cache.remove(id);
            }
        };
    }
}
