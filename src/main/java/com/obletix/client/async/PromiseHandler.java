package com.obletix.client.async;

/**
 * Handler of a settled value: it returns a promise to follow, a plain value or null.
 */
public interface PromiseHandler<T> {
    /**
     * The resolver and rejector handlers of DeferredImpl return null after settling.
     */
    Object on(T value);
}
