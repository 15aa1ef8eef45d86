package com.obletix.client.platform.storage;

import com.obletix.client.async.Promise;

import java.util.List;

/**
 * Asynchronous key/value store; every operation but the availability check returns a promise, so
 * callers must chain on the result rather than read it directly.
 */
public interface KeyValueStorageApi {

    /**
     * Checks if the underlying storage is available or not
     * @return {@code True} if the storage is available. {@code False} otherwise.
     */
    boolean isAvailable();


    /**
     * Retrieve an item from the storage.
     *
     * @param key  The key of the item to retrieve
     * @param type The type of the object that will be used to deserialize the item
     * @return The stored item or null if the key was not found.
     */
    <T> Promise<T> getItem(String key, Class<T> type);

    /**
     * Remove an item from the storage
     *
     * @param key The key of the item to remove
     */
    Promise<Void> removeItem(String key);

    /**
     * Set an item to the storage. If the item already exist, its content will be overridden by the new value
     *
     * @param key   The key of the new item
     * @param value The item to store
     * @return The stored item
     */
    <T> Promise<T> setItem(String key, T value);

    /**
     * Clear all values stored in the instance of the storage
     */
    Promise<Void> clear();

    /**
     * List all keys currently stored in the data storage
     *
     * @return A sequence of the known keys
     */
    Promise<List<String>> list();
}
