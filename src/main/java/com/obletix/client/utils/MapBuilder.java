package com.obletix.client.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent builder around a map that keeps the order of insertion.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> local = new LinkedHashMap<>();

    private MapBuilder() {
    }

    public static <K, V> MapBuilder<K, V> builder() {
        return new MapBuilder<>();
    }

    public MapBuilder<K, V> put(K key, V value) {
        local.put(key, value);
        return this;
    }

    public Map<K, V> build() {
        // The builder's own map is returned, so later put calls change a map already built.
        return local;
    }
}
