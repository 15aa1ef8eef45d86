/*
 * Queues requests instead of sending them at once. send returns the promise of a DelayedTask whose
 * deferred stays unsettled until executeDelayedTasks forwards the request to the delegate and
 * copies the delegate's outcome into that deferred. isPending and abort go straight to the
 * delegate, so they only reflect requests that have already been released.
 */
package com.obletix.client.http.client;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.function.Consumer;
import com.obletix.client.net.http.HttpClient;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.HttpRequestTo;

import java.util.ArrayList;
import java.util.List;

/**
 * An HttpClient that delegates its requests to another one but this delegation is delayed.
 * <p>
 * Sent requests are kept until {@link #executeDelayedTasks()} is called to actually send them.
 */
public class DelayedDelegatedClient implements HttpClient {

    private final HttpClient delegate;
    /**
     * Reassigned rather than cleared in executeDelayedTasks, so it is not final.
     */
    private List<DelayedTask> tasks = new ArrayList<>();

    public DelayedDelegatedClient(HttpClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isPending() {
        return delegate.isPending();
    }

    @Override
    public boolean abort() {
        return delegate.abort();
    }

    @Override
    public Promise<HttpClientResultTo> send(HttpRequestTo request) {
        DelayedTask delayedTask = new DelayedTask(request);
        tasks.add(delayedTask);
        return delayedTask.promise;
    }

    public Promise<Void> executeDelayedTasks() {
        // The queue is snapshotted and swapped for a new list first, so requests sent while this
        // batch runs wait for the next call instead of joining this loop.
        List<DelayedTask> tasksToResume = new ArrayList<>(tasks);
        tasks = new ArrayList<>();
        List<Promise<HttpClientResultTo>> promises = new ArrayList<>();
        for (final DelayedTask task : tasksToResume) {
            promises.add(
                delegate.send(task.httpRequestTo).doOnResolve(new Consumer<HttpClientResultTo>() {
                    @Override
                    public void consume(HttpClientResultTo value) {
                        task.deferred.resolve(value);
                    }
                }
            ).doOnReject(new Consumer<Throwable>() {
                    @Override
                    public void consume(Throwable error) {
                        task.deferred.reject(error);
                    }
                }
            ));
        }
        // Combines the delegate promises so the caller can wait for the whole batch, without any
        // result values.
        return Promises.all(promises).castToVoidPromise();
    }

    /**
     * Pairs a queued request with the deferred whose promise was already handed back to the caller
     * of send.
     */
    private static class DelayedTask {

        final HttpRequestTo httpRequestTo;
        final Deferred<HttpClientResultTo> deferred = new DeferredImpl<>();
        final Promise<HttpClientResultTo> promise = deferred.promise();

        DelayedTask(HttpRequestTo httpRequestTo) {
            this.httpRequestTo = httpRequestTo;
        }
    }
}
